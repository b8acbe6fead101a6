#!/bin/sh
# Sample CGI script: echoes its query string.
echo "Hello from CGI: $QUERY_STRING"
