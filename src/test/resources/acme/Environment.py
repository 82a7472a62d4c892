result = facet.getProperty("ready")
