if not url.startswith("http"):
    raise Exception("Not a URL: " + url)
