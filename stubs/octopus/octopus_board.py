# Stand-in for the octopus test-load board: a pseudo-terminal that answers the board's one-byte
# commands the way the service expects (see src/main/java/ralmeLor/octopus/).
# Usage: python3 octopus_board.py <link-path> <bench-dir>
#   <link-path> becomes a symlink to the pty; start the service with -Doctopus.port=<link-path>.
# Each byte in is one command, each gets one byte back. Byte = load (top 2 bits: A, B, C, SC)
# | target (low 6 bits). A load on a port rail writes <bench-dir>/<PORT>.<5|12> = A|B|C|SC
# (one load at a time) and answers the rail voltage, round(volts * 127 / 24.4); SC answers 0 V.
# 0x00 ClearState removes the load files this program wrote and answers 0xAA; 0x29 is HDD
# pass-through (answers 0x29). Target 0x28 is the fan port: SC trips its protection (0 V) until
# ClearState. On SIGTERM/SIGINT the link and the written load files are removed.
import os, signal, sys, tty

# target bits -> (bench port, rail, volts under loads A/B/C)
TARGETS = {0x11: ("SATA1", 5, 5.0), 0x12: ("SATA1", 12, 12.0),
           0x01: ("SATA2", 5, 5.0), 0x02: ("SATA2", 12, 12.0),
           0x13: ("SATA3", 5, 5.0), 0x14: ("SATA3", 12, 12.0),
           0x0F: ("SATA4", 5, 5.0), 0x10: ("SATA4", 12, 12.0),
           0x1F: ("SATA5", 5, 5.0), 0x20: ("SATA5", 12, 12.0),
           0x0D: ("SATA6", 5, 5.0), 0x0E: ("SATA6", 12, 12.0),
           0x21: ("USB1", 5, 5.0), 0x22: ("USB2", 5, 5.0),
           0x25: ("IDE", 5, 20.0),  # the IDE port's USB-C output
           0x26: ("EXT", 5, 3.3), 0x27: ("EXT", 12, 12.0)}
LOADS = ("A", "B", "C", "SC")
FAN = 0x28
written = set()     # load files this program wrote
fan_tripped = False

def volts_byte(v):
    return int(v * 127 / 24.4 + 0.5) & 0x7F

def clear_loads():
    for path in list(written):
        try: os.unlink(path)
        except FileNotFoundError: pass
        written.discard(path)

def answer(cmd):
    global fan_tripped
    if cmd == 0x00:
        clear_loads(); fan_tripped = False
        return 0xAA
    if cmd == 0x29:
        return 0x29
    load, target = LOADS[cmd >> 6], cmd & 0x3F
    if target == FAN:
        fan_tripped = fan_tripped or load == "SC"
        return 0 if fan_tripped else volts_byte(12.0)
    if target not in TARGETS:
        return 0
    port, rail, volts = TARGETS[target]
    path = os.path.join(bench, "%s.%d" % (port, rail))
    for other in written - {path}:
        try: os.unlink(other)
        except FileNotFoundError: pass
    written.intersection_update({path})
    os.makedirs(bench, exist_ok=True)
    with open(path + ".tmp", "w") as f: f.write(load)
    os.replace(path + ".tmp", path)
    written.add(path)
    return 0 if load == "SC" else volts_byte(volts)

def stop(*_):
    clear_loads()
    try:
        if os.readlink(link) == slave_name: os.unlink(link)
    except OSError: pass
    sys.exit(0)

if len(sys.argv) != 3:
    sys.exit("usage: octopus_board.py <link-path> <bench-dir>")
link, bench = sys.argv[1], sys.argv[2]
master, slave = os.openpty()        # slave stays open so the master never sees EOF
slave_name = os.ttyname(slave)
tty.setraw(master); tty.setraw(slave)
if os.path.lexists(link): os.unlink(link)
os.symlink(slave_name, link)
signal.signal(signal.SIGTERM, stop); signal.signal(signal.SIGINT, stop)
print("octopus board on %s" % link, flush=True)
while True:
    for b in os.read(master, 256):
        os.write(master, bytes([answer(b)]))
