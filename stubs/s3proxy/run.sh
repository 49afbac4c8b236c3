#!/usr/bin/env bash
# Starts S3Proxy, the stand-in S3 server of the s3: storage, with s3proxy.properties beside this
# script (port 9000), on the project's test classpath. The tests start their own in-process.
set -euo pipefail
cd "$(dirname "$0")/../.."
cp=$(mktemp)
mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$cp"
exec java -cp "$(cat "$cp")" org.gaul.s3proxy.Main --properties stubs/s3proxy/s3proxy.properties
