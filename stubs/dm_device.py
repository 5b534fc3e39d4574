#!/usr/bin/env python3
# Stand-in for a DM device (hardware), not its firmware: a pseudo-terminal linked
# where Serial.list() finds it, answering the DM protocol as the loader uses it.
# python3 stubs/dm_device.py LINK [--mode app|boot|other] [--flash FILE] [--crc-error-page N]
import argparse, os, pty, signal, sys, tty

SIGNATURES = {"app": b"GPIO Template DM001", "boot": b"DM BOOTLOADER _00EF",
              "other": b"Not a DM device 001"}
NAMES = {"app": b"DM GPIO firmware", "boot": b"DM bootloader", "other": b"Other device"}
BOOT_CMD = b"JUMPERLESS BOOT"
PAGE_OK, PAGE_CRC = b"\x11", b"\x22"

args = argparse.ArgumentParser()
args.add_argument("link")
args.add_argument("--mode", choices=SIGNATURES, default="app")
args.add_argument("--flash", default=os.devnull)
args.add_argument("--crc-error-page", type=int, default=0)
args = args.parse_args()

master, slave = pty.openpty()  # the slave stays open here, so the loader may close and reopen it
tty.setraw(slave)
if os.path.lexists(args.link):
    os.remove(args.link)
os.symlink(os.ttyname(slave), args.link)


def end(*_):
    os.remove(args.link)
    sys.exit(0)


signal.signal(signal.SIGTERM, end)
signal.signal(signal.SIGINT, end)
print(args.link, "->", os.ttyname(slave), flush=True)


def read(n):
    data = b""
    while len(data) < n:
        data += os.read(master, n - len(data))
    return data


mode, command, pages = args.mode, b"", 0
while True:
    byte = read(1)
    if not command and byte in b"QS":
        os.write(master, (SIGNATURES if byte == b"Q" else NAMES)[mode] + b"\0")
    elif mode != "boot":  # a running firmware takes commands ended by a 0 byte
        if byte != b"\0":
            command += byte
        elif command == BOOT_CMD and mode == "app":
            mode, command = "boot", b""
        else:
            command = b""
    else:  # the bootloader: a page, its length in 2 bytes (big endian), then its data
        length = byte + read(1)
        page = length + read(int.from_bytes(length, "big"))
        if pages + 1 == args.crc_error_page:
            args.crc_error_page = 0
            os.write(master, PAGE_CRC)
            continue
        with open(args.flash, "ab") as flash:
            flash.write(page)
        pages += 1
        os.write(master, PAGE_OK)
