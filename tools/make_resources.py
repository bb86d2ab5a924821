#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources in their plainest working form.

Images are blank single-colour placeholders (palette PNGs, so that loadAltImage can swap their
palette); sounds are empty MIDI files; texts are placeholders that carry only the structure the
code reads (parts split by \\N, '*' and '#', tags, 'Label: value'), each made of its language and
index. Data resources are read through DataReader: big-endian numbers, strings as an unsigned
16-bit byte count and one byte per character.
"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
LOCALES = ['en-GB', 'fr-FR', 'de-DE', 'es-ES', 'pt-PT', 'it-IT', 'pl-PL']
LANGUAGES = {'T_EN': 'en', 'T_FR': 'fr'}


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def string(text):
    data = text.encode('latin-1')
    return struct.pack('>H', len(data)) + data


def png(name, width, height, rgb):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    rows = b''.join(b'\0' + b'\0' * width for _ in range(height))
    write(name + '.png', b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
          + chunk(b'PLTE', struct.pack('>I', rgb)[1:]) + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def font(name, space, line, cell, width, rgb, alt_rgb):
    codes = list(range(33, 127)) + [0xC2, 0xC7, 0xCC, 0xC9, 0xCB, 0xCE, 0xD4, 0xB3, 0xD9, 0xC4, 0xD6, 0xDF, 0xC1,
                                    0xCD, 0xD2, 0xD3, 0xDA, 0xDC, 0xE2, 0xE6, 0xA5, 0xB9, 0xCA, 0xA3, 0xD1, 0x8C, 0x8F, 0xAF]
    write(name, bytes([space, line, cell]) + b''.join(bytes([c, width]) for c in codes) + b'\xff')
    columns = (len(codes) + 15) // 16
    png(name + '1', cell * columns, line * 16, rgb)
    png(name + '2', cell * columns, line * 16, alt_rgb)


def text(lang, i):
    p = '%s%d' % (lang, i)
    if i in (199, 200):
        return p + '*' + p
    if i == 203:
        return p + '*' + p + '#' + p
    if i == 58:
        return ''.join('<%s>%s<%sE>' % (tag, p, tag) for tag in 'RKTOHW')
    if i == 23:
        return p + ' <V>'
    if 33 <= i <= 48:
        return '\\N'.join([p] * 3)
    if 165 <= i <= 172:
        return '\\N'.join([p] * 2)
    if i == 206:
        return '\\N'.join([p] * 5)
    if 124 <= i <= 146:
        return p + ': ' + p
    return p


def track():
    """Track "1": an octagonal loop of racing-line tiles 54..61, each giving its direction of
    travel (west along the top, then south, east and north, the corners cut by diagonal legs),
    with the start tile 13 on its top row. Every other tile is a surface tile 1..8 whose direction
    follows the nearest leg of the loop and leads back towards it, so that riders turn into a
    corner before they reach it and come back to the line when they run wide."""
    # A margin of 20 tiles keeps the riders that run wide, and the probes they steer by, on the
    # map; the diagonal legs are 12 tiles long on each axis.
    margin, cut = 20, 12
    left, top = margin, margin
    right, bottom = left + 55, top + 39
    columns, rows = right + margin + 1, bottom + margin + 1
    # The corners of the loop in the order of travel; the leg from corner k to k + 1 has the line
    # tile 54 + (leg direction), directions E, SE, S, SW, W, NW, N, NE being 0..7.
    corners = [(right - cut, top), (left + cut, top), (left, top + cut), (left, bottom - cut), (left + cut, bottom),
               (right - cut, bottom), (right, bottom - cut), (right, top + cut)]
    legs = []
    for k in range(8):
        (ax, ay), (bx, by) = corners[k], corners[(k + 1) % 8]
        direction = int(round(math.atan2(by - ay, bx - ax) / (math.pi / 4))) % 8
        legs.append((ax, ay, bx, by, direction))
    tiles = bytearray(columns * rows)
    for y in range(rows):
        for x in range(columns):
            # The nearest point of the loop, and the direction of travel there.
            best = None
            for ax, ay, bx, by, direction in legs:
                length = float((bx - ax) ** 2 + (by - ay) ** 2)
                t = min(1.0, max(0.0, ((x - ax) * (bx - ax) + (y - ay) * (by - ay)) / length))
                px, py = ax + t * (bx - ax), ay + t * (by - ay)
                distance = (px - x) ** 2 + (py - y) ** 2
                if best is None or distance < best[0]:
                    best = (distance, px, py, (bx - ax) / math.sqrt(length), (by - ay) / math.sqrt(length))
            distance, px, py, tx, ty = best
            # The pull back to the loop grows by a sixth of the tangent for each tile off it.
            dx, dy = tx + (px - x) / 6.0, ty + (py - y) / 6.0
            # Surface directions E, SE, S, SW, W, NW, N, NE are 1..8.
            tiles[y * columns + x] = 1 + int(round(math.atan2(dy, dx) / (math.pi / 4))) % 8
    for ax, ay, bx, by, direction in legs:
        steps = max(abs(bx - ax), abs(by - ay))
        for i in range(steps):
            tiles[(ay + i * (by - ay) // steps) * columns + ax + i * (bx - ax) // steps] = 54 + direction
    tiles[top * columns + 40] = 13
    write('1', struct.pack('>hhBBHH', 40 * 8 + 4, top * 8 + 4, 0, 16, columns, rows) + bytes(tiles))


def main():
    os.makedirs(OUT, exist_ok=True)
    font('FS', 3, 10, 8, 6, 0xFFFFFF, 0xFFFF00)
    font('FB', 4, 12, 10, 8, 0xFFFFFF, 0xFFFF00)
    write('L', b''.join(string(LOCALES[i // 4] if i % 4 == 0 else 'L%d' % i) for i in range(28)))
    for name, lang in LANGUAGES.items():
        write(name, b''.join(string(text(lang, i)) for i in range(236)))
    write('C', struct.pack('>6i', 0x000000, 0x404040, 0x808080, 0xFFFFFF, 0x203040, 0x405060))
    write('PLAY', bytes([64]) + b''.join(string('P%d' % (i + 1)) + bytes([50]) for i in range(64)))
    write('CH', struct.pack('>H', 0))
    track()
    midi = bytes.fromhex('4D546864000000060000000100604D54726B0000000400FF2F00')
    for sound in ('MMENU', 'MJINGLE', 'MINGAME', 'SSELECT', 'SMOVE', 'SBACK'):
        write(sound, midi)
    for name, width, height, rgb in (('LC2M', 100, 40, 0x2040A0), ('L1', 100, 40, 0x20A040), ('BG', 176, 220, 0x101820),
                                     ('LOG', 120, 40, 0xA04020), ('TB', 176, 20, 0x303030), ('CA', 16, 64, 0x808000),
                                     ('LO', 32, 32, 0x806000), ('VS', 24, 16, 0xC00000), ('TS', 32, 32, 0x006080),
                                     ('CU1', 48, 48, 0xC0A000), ('TH1', 32, 32, 0xC0A000), ('GO', 32, 32, 0x00C000),
                                     ('SPON1', 64, 24, 0x600060), ('SMACHINE', 24, 40, 0x606060),
                                     ('1', 8, 8, 0x8B4513), ('2', 8, 8, 0x808080), ('3', 8, 8, 0x8B4513),
                                     ('4', 8, 8, 0x0000C0)) + tuple(('GA0%d' % n, 24, 24, 0x404000) for n in range(1, 6)):
        png(name, width, height, rgb)
    # RaceView's sprite and tile image names are blank literals: one sheet of 37 frames of 16 by 16
    # that is also the tile sheet, its cells 8 by 8.
    png('', 37 * 16, 16, 0x8B4513)


if __name__ == '__main__':
    main()
