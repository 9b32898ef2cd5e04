#!/usr/bin/env bash
# Starts the outside servers for a local run or the tests (Debian packages must be installed,
# see README). Safe to run again: a server that already answers is left alone.
set -euo pipefail
cd "$(dirname "$0")"

# == postgresql ==
# == end postgresql ==

# == prometheus ==
# == end prometheus ==

# == smtp ==
# == end smtp ==
