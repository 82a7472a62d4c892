greeting = "Hello " + name
