#!/usr/bin/env bash
# The README's test command: installs what the build needs, builds and runs the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
command -v mvn >/dev/null || { apt-get update -qq && apt-get install -y -qq maven >/dev/null; }
mvn -B test
