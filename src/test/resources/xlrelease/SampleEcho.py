print "msg=%s secret=%s" % (msg, secret)
answer = msg.upper()
task.setStatusLine("done " + answer)
