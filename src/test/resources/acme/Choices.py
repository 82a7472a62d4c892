result = [prefix + "1", prefix + "2"]
