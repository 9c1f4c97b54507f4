#!/bin/sh
# Installs the NetPublish stand-in (bin/www beside this script) where NetPublishServerManager
# starts it: <server.home>/applications/netpublish/{node,bin/www}. The manager runs the "node"
# found in that folder, so this links the machine's node there.
# Usage: sh stubs/netpublish/install.sh [server.home]   (default: $HOME/dalveza-esp)
set -e
home=${1:-$HOME/dalveza-esp}
here=$(cd "$(dirname "$0")" && pwd)
dir="$home/applications/netpublish"
mkdir -p "$dir/bin" "$home/data/netpublish_sites"
ln -sf "$(command -v node)" "$dir/node"
ln -sf "$here/bin/www" "$dir/bin/www"
echo "NetPublish stand-in installed in $dir"
