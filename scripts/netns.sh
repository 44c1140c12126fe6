#!/usr/bin/env bash
# Makes the network namespace "spike" with a veth pair for the relay's PC companion: this machine
# is 10.77.0.1 and the companion's side 10.77.0.2. Nothing leaves the machine. Needs root.
set -euo pipefail
command -v ip >/dev/null || { apt-get update -qq && apt-get install -y -qq iproute2 >/dev/null; }
ip netns list | grep -qw spike || ip netns add spike
if ! ip link show spike-host >/dev/null 2>&1; then
  ip link add spike-host type veth peer name spike-pc
  ip link set spike-pc netns spike
  ip addr add 10.77.0.1/24 dev spike-host
  ip link set spike-host up
  ip netns exec spike ip addr add 10.77.0.2/24 dev spike-pc
  ip netns exec spike ip link set spike-pc up
  ip netns exec spike ip link set lo up
fi
