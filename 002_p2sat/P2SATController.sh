#!/bin/sh
# Usage: ./P2SATController.sh <configFile> <problemFile>   (after mvn -B verify at the project's root)
dir=$(dirname "$0")
exec java -cp "$dir/target/*:$dir/target/lib/*" tr.edu.elnotra.cmpe.cmpe58s.p2sat.controller.P2SatController "$@"
