#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: /l, /spr, /fr, /lang, the text tables,
/font, /vo, the level files /l0../l4, /bgs0../bgs3 and the images. The art is placeholder: plain
shapes in plain colours. Run from the project's root: python3 tools/gen.py"""
import os
import struct
import zlib

OUT = "src/main/resources"


class W:
    """Big-endian writer with the DataOutputStream calls the game reads back."""

    def __init__(self):
        self.b = bytearray()

    def byte(self, *v):
        for x in v:
            self.b += struct.pack(">b", x)
        return self

    def ubyte(self, *v):
        for x in v:
            self.b += struct.pack(">B", x)
        return self

    def short(self, v):
        self.b += struct.pack(">h", v)
        return self

    def int(self, v):
        self.b += struct.pack(">i", v)
        return self

    def utf(self, s):
        d = s.encode("utf-8")
        self.short(len(d))
        self.b += d
        return self

    def raw(self, d):
        self.b += d
        return self

    def bytes(self, v):  # short length, then the bytes
        self.short(len(v))
        return self.byte(*v)

    def strings(self, v):  # GMIDlet.readStrings
        self.short(len(v))
        for s in v:
            self.utf(s)
        return self

    def image(self, png):  # GMIDlet.readImage
        self.short(len(png))
        return self.raw(png)


def png(w, h, draw):
    """An RGBA PNG; draw(p) fills the pixel rows p[y][x] = (r, g, b, a)."""
    p = [[(0, 0, 0, 0)] * w for _ in range(h)]
    draw(p)
    raw = b"".join(b"\0" + bytes(c for px in row for c in px) for row in p)

    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def rgb(c, a=255):
    return (c >> 16 & 255, c >> 8 & 255, c & 255, a)


def rect(p, x, y, w, h, c, a=255):
    for j in range(max(0, y), min(len(p), y + h)):
        for i in range(max(0, x), min(len(p[0]), x + w)):
            p[j][i] = rgb(c, a)


def box(w, h, c, edge=0x000000):
    """A filled box with a one-pixel edge."""
    def d(p):
        rect(p, 0, 0, w, h, edge)
        rect(p, 1, 1, w - 2, h - 2, c)
    return png(w, h, d)


DIGITS = ["111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
          "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"]


def digits():
    """Image 11: ten digits in four colour rows, 8 x 10 a cell."""
    colors = [0xffe060, 0xffffff, 0xff6040, 0x60ff60]

    def d(p):
        for row, c in enumerate(colors):
            for n, bits in enumerate(DIGITS):
                for k, bit in enumerate(bits):
                    if bit == "1":
                        rect(p, n * 8 + 1 + k % 3 * 2, row * 10 + k // 3 * 2, 2, 2, c)
    return png(80, 40, d)


def arrows():
    """Image 9: cut 1 x 2 it is up over down, cut 2 x 1 left beside right."""
    def d(p):
        for j in range(16):
            for i in range(16):
                if abs(i - 7.5) + abs(j - 7.5) < 8:
                    p[j][i] = rgb(0xf89c32)
    return png(16, 16, d)


def stripes(w, h, colors, vertical=False):
    def d(p):
        n = len(colors)
        for k, c in enumerate(colors):
            if vertical:
                rect(p, k * w // n, 0, w // n + 1, h, c)
            else:
                rect(p, 0, k * h // n, w, h // n + 1, c)
    return png(w, h, d)


# ---- frames (/fr) and the animation tables of /l -------------------------------------------------
frames = []     # PNGs
anims = []      # rows: first frame, count, anchor x, anchor y, loop frame, ticks a frame
entries = []    # GameCanvas.sprites: the animations of one state
defs = []       # /spr: the entries of each state


def anim(pngs, ax, ay, ticks=3, loop=0):
    anims.append([len(frames), len(pngs), ax, ay, loop, ticks])
    frames.extend(pngs)
    return len(anims) - 1


def entry(anim_list):
    entries.append(anim_list)
    return len(entries) - 1


def feet(w, h, pngs, ticks=3):
    return anim(pngs, w // 2, h, ticks)


RACER_H = [48 * (190 - 18 * a) // 199 for a in range(10)]  # sizes by distance, nearest first


def racer(c):
    """Ten animations, one a distance step, two frames each (the wheels turn)."""
    out = []
    for h in RACER_H:
        w = max(4, h * 2 // 3)

        def f(stripe):
            def d(p):
                rect(p, 0, 0, w, h, 0x000000)
                rect(p, 1, 1, w - 2, h - 2, c)
                rect(p, 1, h - max(1, h // 6), w - 2, max(1, h // 6), stripe)
            return png(w, h, d)
        out.append(feet(w, h, [f(0x202020), f(0x606060)]))
    return entry(out)


CHOICES = [0xd03030, 0x3050e0, 0x30b040, 0xe0c020]
locked = racer(0x808080)
for c in CHOICES:
    e = racer(c)
    defs.append([e, e, e, e, locked])                       # plain, three languages, locked

LOGO = len(defs)
defs.append([entry([anim([box(96, 20, 0xf89c32), box(96, 20, 0xffb860)], 48, 10, 6)])])


def single(w, h, colors, ticks=4, ax=None, ay=None):
    return entry([anim([box(w, h, c) for c in colors], w // 2 if ax is None else ax, h if ay is None else ay, ticks)])


HEART, COIN, RING, BELL, FLAG, STAR = range(len(defs), len(defs) + 6)
defs.append([single(12, 12, [0xff3050])])
defs.append([single(12, 12, [0xffd700, 0xc0a000])])
defs.append([single(12, 12, [0x40e0ff])])
defs.append([single(12, 14, [0xd0a040])])
defs.append([single(8, 30, [0xffffff, 0xe0e0e0], 6)])
defs.append([single(14, 14, [0xffffff, 0xffff80])])
GEM = len(defs)
defs.append([entry([feet(10, 10, [box(10, 10, 0xff40ff), box(10, 10, 0xa020a0)]),
                    feet(10, 10, [box(10, 10, 0xa020a0), box(10, 10, 0xff40ff)])])])
CURSOR = len(defs)
defs.append([single(16, 6, [0xff4040, 0xffa0a0])])
BONUS = len(defs)  # award frames: 0 power, 1 speed
defs.append([entry([anim([box(32, 32, 0xd03030), box(32, 32, 0x3050e0)], 16, 32, 100)])])
BOSS = len(defs)
defs.append([entry([feet(w, h, [box(w, h, 0x801010), box(w, h, 0xa02020)]) for w, h in
                    [(44, 60), (26, 36), (12, 16)]])])
HIT = len(defs)  # 0 the flash beside the player, 1 the marker over the target
defs.append([entry([feet(16, 16, [box(16, 16, 0xffffa0)]), feet(10, 8, [box(10, 8, 0xff4040), box(10, 8, 0xffffff)])])])
GUARD = len(defs)
defs.append([entry([feet(40, 52, [png(40, 52, lambda p: (rect(p, 0, 0, 40, 52, 0x60c0ff, 90)))])])])
SPARKS = len(defs)
defs.append([single(8, 8, [0xffff00, 0xff8000], 2)])
BANNER = len(defs)  # 0 ready, 1 go, 2 finish, 3 time out
defs.append([entry([anim([box(120, 24, c)], 60, 12, 10) for c in [0xe0c020, 0x30b040, 0xffffff, 0xd03030]])])
SHADOW = len(defs)  # carried by the boss, drawn at its feet
defs.append([single(40, 6, [0x203020], 100, 20, 0)])
RIVALS = len(defs)
for c in [0x9040c0, 0xff8020, 0x20c0c0]:
    e = racer(c)
    defs.append([e])

assert len(frames) < 256 and len(anims) < 128

# ---- /l -----------------------------------------------------------------------------------------
KEYS = [0, -7, 0, -5, 53, 0, 0, -1, -2, -3, -4, -6, -7]
LEVELS = 4                                   # ordinary levels; the tutorial is level 4
STAGES = [  # image stages: 1 splash first, so the loading screen has it at once
    [(1, box(120, 80, 0xf89c32, 0xffffff))],
    [(0, box(150, 28, 0x203040, 0xf89c32)), (2, box(240, 9, 0x203040, 0x203040)),
     (3, box(20, 4, 0xf89c32, 0xf89c32)), (4, box(110, 16, 0x304050, 0xf89c32)),
     (5, box(240, 4, 0x4c5c66, 0x4c5c66)), (6, box(20, 24, 0xf89c32, 0xf89c32)),
     (7, box(40, 24, 0x203040, 0x4c5c66)), (8, box(60, 6, 0x4c5c66, 0x4c5c66)), (9, arrows())],
    [(11, digits()), (15, box(16, 16, 0x808080, 0xffffff))],
]
# per choice: time, speed, handling, power
VALUES = [30, 40, 50, 40, 40, 44, 40, 50, 50, 48, 60, 30, 60, 52, 45, 60]
# Actor tables by kind: 0 player, 1 brawler, 2 racer, 3 bully, 4 boss, 5-9 racers, 10 ally
BASE = [0, 32, 33, 34, 38, 30, 31, 32, 33, 34, 34]
DEFENSE = [4, 6, 3, 8, 12, 2, 3, 4, 5, 6, 4]
HITPOINTS = [60, 80, 40, 90, 100, 30, 40, 50, 60, 70, 50]
SIZE = [40, 30, 20, 36, 80, 16, 20, 24, 28, 32, 24]
RANGE = [20, 30, 20, 30, 40, 20, 20, 20, 20, 20, 20]
TYPE_BY_KIND = [0, 2, 0, 2, 4, 0, 0, 0, 0, 0, 0]
POINTS_BY_PLACE = [500, 300, 200, 100, 50, 25, 10, 5, 0]
# grass, road, rumble (two stripes each), lane, HUD panel
ROAD = [0x2f8f3a, 0x287a32, 0x606060, 0x585858, 0xd0d0d0, 0xc02020, 0xffffff, 0x1a2a33]

lw = W().short(1).byte(*KEYS).byte(0, 64)    # charset: medium size; script: proportional face
for stage in STAGES:
    lw.byte(len(stage))
    for index, img in stage:
        lw.byte(index).image(img)
lw.byte(LEVELS + 1).byte(2 * len(CHOICES)).byte(LOGO)
lw.strings(["Rocco", "Bella", "Gino", "Lola"])
lw.bytes([0, 1, 2, 1, 0, 3])                 # scenery vector objects
lw.bytes(VALUES)
lw.short(1).short(len(entries))
for e in entries:
    lw.bytes(e)
lw.short(1).short(len(anims))
for a in anims:
    lw.short(6).ubyte(*a)
lw.bytes([0, 1, 2, 3, 0])                    # map of each level
lw.bytes([0, 0, 0, 0])                       # image of each map in its /bgs file
lw.bytes([17, 42, 73, 88, 5])                # hard-mode level codes
lw.short(len(POINTS_BY_PLACE))
for v in POINTS_BY_PLACE:
    lw.int(v)
for table in (BASE, DEFENSE, HITPOINTS, SIZE, RANGE):
    lw.bytes(table)
lw.short(len(TYPE_BY_KIND))
for v in TYPE_BY_KIND:
    lw.int(v)
lw.bytes([100, 100, 90, 110, 110])           # road half-width of each level
lw.bytes([0, -1, -1, -1])                    # tutorial of each level
options = [(0, CURSOR), (1, HEART), (3, COIN), (5, RING), (6, BELL), (7, FLAG), (8, STAR), (9, GEM),
           (12, BONUS)]
lw.short(len(options) + 2)
for tag, v in options:
    lw.byte(tag, v)
lw.byte(10).bytes([0, 1, 2, 3])              # tip of each level
lw.byte(13).bytes([3])                       # levels raced without choosing
lw.short(len(ROAD))
for c in ROAD:
    lw.int(c)

# ---- /spr, /fr ----------------------------------------------------------------------------------
sw = W().short(len(defs))
for d in defs:
    sw.byte(len(d)).byte(*d)
fw = W().short(len(frames))
for f in frames:
    fw.image(f)

# ---- levels -------------------------------------------------------------------------------------


def level(length, fog, curves, objects, messages, rivals, boss=False):
    """Objects: (distance, type, lateral); a slope's lateral is its inner edge. Rivals: (kind,
    sprite, distance, lateral); the boss (kind 4) carries its shadow."""
    w = W().short(length).ubyte(fog >> 16, fog >> 8 & 255, fog & 255)
    w.byte(40).byte(BOSS, HIT, GUARD, SPARKS, BANNER)
    w.short(len(curves))
    for d, c in curves:
        w.short(d).byte(c)
    w.byte(6).byte(0, 1, 2, 3, 4, 5)
    w.short(len(objects))
    for d, t, lat in sorted(objects):
        w.short(d).byte(t).short(lat)
    w.short(len(messages))
    for d, m in messages:
        w.short(d).byte(m)
    w.short(len(rivals) + 1)
    w.byte(-1, -1, 0, -1)                    # the player: the chosen racer
    for kind, sprite, d, lat in rivals:
        w.short(4).byte(8, kind).byte(6).int(d).byte(7, lat // 2).byte(9, 0)
        w.byte(sprite, -1, 0, SHADOW if kind == 4 else -1)
    return w.b


def coins(d, lat, n=4):
    return [(d + 12 * i, 0, lat) for i in range(n)]


R = RIVALS
PACK = [(2, R, 20, -40), (5, R + 1, 35, 40), (1, R + 2, 50, 0), (6, 0, 65, -50), (7, 1, 80, 50),
        (8, 2, 95, -20), (3, R, 110, 20), (9, 3, 125, -60)]
levels = [
    level(700, 0x90c0f0, [(0, 0), (150, 2), (300, 0), (420, -3), (560, 0)],
          coins(60, -30) + coins(240, 30) + [(180, 1, 0), (330, 2, -40), (400, 4, 40), (480, 5, 0),
                                             (520, 3, 20), (600, 2, 30)],
          [(0, 23)], PACK),
    level(800, 0xe0c090, [(0, 0), (100, -3), (250, 3), (400, 0), (520, -4), (680, 0)],
          coins(80, 20) + coins(300, -20) + [(200, 3, -10), (260, 4, 0), (360, 1, -50), (450, 5, 30),
                                             (560, 3, 15), (620, 2, -30), (700, 4, 20)],
          [], PACK),
    level(900, 0x303860, [(0, 2), (200, -2), (400, 4), (550, -4), (750, 0)],
          coins(100, 0) + coins(400, 40) + [(150, 2, 50), (250, 3, 20), (330, 1, 0), (500, 5, -30),
                                           (620, 3, -20), (700, 4, 0), (800, 2, -40)],
          [], [(10, 1, 30, 30)] + PACK),
    level(1000, 0xb0a0c0, [(0, 0), (120, 3), (300, -3), (480, 4), (700, -2), (850, 0)],
          coins(90, -40) + coins(500, 0) + [(200, 4, 30), (280, 3, 25), (380, 1, -20), (600, 5, 0),
                                            (720, 3, -25), (800, 2, 40), (900, 4, 0)],
          [], [(4, 1, 60, 0)] + PACK[:6]),
    level(400, 0xa0d0a0, [(0, 0), (150, 2), (260, 0)],
          coins(60, 0) + [(150, 1, 0), (200, 2, 30), (250, 4, -20), (320, 3, 20)],
          [(0, 19), (90, 20), (180, 21), (270, 22)], [(2, R, 80, -40), (1, R + 2, 140, 30)]),
]

# ---- vector objects (/vo): origin at the base, y up is negative ----------------------------------


def vo(parts, unit=16):
    w = W().short(len(parts)).short(unit)
    for t, c, pts in parts:
        w.byte(t).int(c).byte(0, 0).short(len(pts)).byte(*pts)
    return w.b


vector = [
    vo([(1, 0x6b4226, [-3, -12, 3, 0]), (3, 0x1f7a2a, [-14, -12, 14, -12, 0, -44])]),           # tree
    vo([(5, 0xc0b090, [-16, -26, 32, 26, 40]), (3, 0xa03020, [-20, -26, 20, -26, 0, -40])]),    # house
    vo([(2, 0xffffff, [0, 0, 0, -34]), (1, 0x2050c0, [-12, -40, 12, -28])]),                    # sign
    vo([(1, 0x8a8a8a, [-20, -10, 20, 0]), (4, 0x404040, [-20, -10, 20, 0])]),                   # wall
]
vw = W().short(len(vector))
for v in vector:
    vw.raw(v)

# ---- texts --------------------------------------------------------------------------------------


def table(d, n):
    return [d.get(i, "") for i in range(n)]


EN = {
    "texts": {0: "OK", 1: "Quit", 2: "Menu", 3: "Options", 5: "Retry", 6: "Go", 7: "Help", 8: "About",
              10: "Campaign", 11: "Language", 12: "English", 13: "Main menu", 14: "Back", 15: "Select",
              16: "Change", 17: "Continue", 18: "Sound", 19: "Vibration", 21: "On", 22: "Off", 23: "Yes",
              24: "No", 25: "Version", 27: "Reset progress", 28: "Records", 29: "Clear",
              30: "Clear all records?", 32: "Clear records", 33: "No records yet", 34: "You win!",
              35: "Time out", 36: "Level", 37: "Locked", 38: "Single race", 39: "Level score",
              40: "Campaign total", 41: "New level", 43: "Award", 44: "Music off", 45: "Music on",
              46: "Hard mode", 48: "A new level is open!", 49: "Best",
              54: "Leave the race for the main menu?", 55: "More games",
              56: "Open the games portal? The game will close.", 57: "Play with sound?",
              58: "Tutorial", 59: "Quick race", 60: "Quit the game?", 61: "Choose racer",
              62: "Select level", 63: "Race", 65: "Position bonus"},
    "local": {1: "Score", 2: "Hits", 3: "Beaten", 4: "Keys", 5: "Gems", 6: "Penalty", 7: "Time bonus",
              10: "Level skipped", 11: "Congratulations!", 12: "You earned an award!",
              13: "Press a key to start", 14: "Time", 15: "Pos", 16: "Finish!", 17: "Time is up!",
              18: "Health", 19: "UP speeds up, DOWN brakes.", 20: "LEFT and RIGHT steer.",
              21: "FIRE hits the marked rival.", 22: "Coins, keys and bells are worth it.",
              23: "Cross the line before the time is up!", 24: "Speed", 25: "Acceleration",
              26: "Handling", 27: "Power", 30: "Learn the controls on a short track first.",
              31: "Level code: $", 38: "Brawler: power +10", 39: "Front runner: speed +5",
              47: "You won the campaign! Race it again against new rivals.",
              48: "A second victory! Your rivals fear you.", 49: "A true champion of the road!",
              50: "Level:", 51: "Course:", 52: "Reset all progress?", 53: "Tip",
              55: "Brawler: your power is at its best"},
    "pairs": ["Green Valley", "A gentle warm-up.", "Dust Road", "Curves and ramps.", "Night Hills",
              "Bullies on the road.", "Castle Run", "The boss awaits.", "Training", "Learn the controls."],
    "extra": ["Learn to race", "A race on a random open level", "Pick a level and a racer",
              "Race the levels in order", "", "Best campaign totals", "Sound, music, vibration, language",
              "How to play", "Name and version", "Visit the games portal", "Leave the game",
              "Back to the main menu", "Back to the race", "Start the race again",
              "Less time, faster rivals, own best scores", "Start the campaign from scratch"],
    "tips": ["Rivals in red push back: hit them first.", "Bells add three seconds.",
             "Stars boost your speed.", "Yellow ramps slow you down."],
    "help": ["Win races against the clock and your rivals.", "LEFT and RIGHT turn the pages."],
    "pages": [["Controls", "Speed", "UP speeds up until DOWN brakes.", "Steering",
               "LEFT and RIGHT steer; curves push you out.", "Attack",
               "FIRE hits the marked rival beside you.", "Pause", "The left soft key pauses the race."],
              ["Pickups", "Coins", "Ten points.", "Hearts", "Health back.", "Keys", "25 points.", "Bells",
               "Three more seconds.", "Stars", "A burst of speed."],
              ["Modes", "Campaign", "Levels in order; awards raise your stats.", "Hard mode",
               "Less time, faster rivals, own best scores.", "Codes", "Press # and a code."]],
    "about": ["A racing game for MIDP 2.0.", "Runs in MicroEmulator."],
}
DE = {
    "texts": {0: "OK", 1: "Beenden", 2: "Menü", 3: "Optionen", 5: "Nochmal", 6: "Los", 7: "Hilfe",
              8: "Info", 10: "Kampagne", 11: "Sprache", 12: "Deutsch", 13: "Hauptmenü", 14: "Zurück",
              15: "Wählen", 16: "Ändern", 17: "Weiter", 18: "Ton", 19: "Vibration", 21: "An", 22: "Aus",
              23: "Ja", 24: "Nein", 25: "Version", 27: "Fortschritt löschen", 28: "Rekorde",
              29: "Löschen", 30: "Alle Rekorde löschen?", 32: "Rekorde löschen",
              33: "Noch keine Rekorde", 34: "Gewonnen!", 35: "Zeit um", 36: "Level", 37: "Gesperrt",
              38: "Einzelrennen", 39: "Levelpunkte", 40: "Kampagne gesamt", 41: "Neues Level",
              43: "Auszeichnung", 44: "Musik aus", 45: "Musik an", 46: "Schwer", 48: "Ein neues Level ist offen!",
              49: "Bestwert", 54: "Rennen verlassen und zum Hauptmenü?", 55: "Mehr Spiele",
              56: "Spieleportal öffnen? Das Spiel wird beendet.", 57: "Mit Ton spielen?",
              58: "Training", 59: "Schnelles Rennen", 60: "Spiel beenden?", 61: "Fahrer wählen",
              62: "Level wählen", 63: "Rennen", 65: "Platzbonus"},
    "local": {1: "Punkte", 2: "Treffer", 3: "Besiegt", 4: "Schlüssel", 5: "Edelsteine", 6: "Strafe",
              7: "Zeitbonus", 10: "Level übersprungen", 11: "Glückwunsch!",
              12: "Du hast eine Auszeichnung!", 13: "Taste drücken zum Start", 14: "Zeit", 15: "Platz",
              16: "Ziel!", 17: "Die Zeit ist um!", 18: "Energie",
              19: "OBEN gibt Gas, UNTEN bremst.", 20: "LINKS und RECHTS lenken.",
              21: "FEUER trifft den markierten Gegner.", 22: "Münzen, Schlüssel und Glocken lohnen sich.",
              23: "Überquere die Linie vor Ablauf der Zeit!", 24: "Tempo", 25: "Beschleunigung",
              26: "Handling", 27: "Kraft", 30: "Lerne die Steuerung erst auf einer kurzen Strecke.",
              31: "Levelcode: $", 38: "Raufbold: Kraft +10", 39: "Spitzenreiter: Tempo +5",
              47: "Kampagne gewonnen! Fahr sie erneut gegen neue Gegner.",
              48: "Ein zweiter Sieg! Die Gegner fürchten dich.", 49: "Ein wahrer Meister der Straße!",
              50: "Level:", 51: "Strecke:", 52: "Allen Fortschritt löschen?", 53: "Tipp",
              55: "Raufbold: deine Kraft ist am höchsten"},
    "pairs": ["Grünes Tal", "Zum Aufwärmen.", "Staubstraße", "Kurven und Rampen.", "Nachthügel",
              "Rüpel auf der Straße.", "Burgrennen", "Der Boss wartet.", "Training", "Lerne die Steuerung."],
    "extra": ["Rennen lernen", "Ein Rennen auf einem offenen Level", "Level und Fahrer wählen",
              "Die Level der Reihe nach", "", "Beste Kampagnen", "Ton, Musik, Vibration, Sprache",
              "So wird gespielt", "Name und Version", "Zum Spieleportal", "Spiel verlassen",
              "Zurück zum Hauptmenü", "Zurück ins Rennen", "Rennen neu starten",
              "Weniger Zeit, schnellere Gegner, eigene Bestwerte", "Kampagne von vorn"],
    "tips": ["Rote Gegner schubsen: triff sie zuerst.", "Glocken bringen drei Sekunden.",
             "Sterne geben Tempo.", "Gelbe Rampen bremsen."],
    "help": ["Gewinne gegen die Uhr und deine Gegner.", "LINKS und RECHTS blättern."],
    "pages": [["Steuerung", "Tempo", "OBEN gibt Gas, UNTEN bremst.", "Lenken",
               "LINKS und RECHTS lenken; Kurven drücken nach außen.", "Angriff",
               "FEUER trifft den markierten Gegner neben dir.", "Pause", "Die linke Softtaste hält an."],
              ["Extras", "Münzen", "Zehn Punkte.", "Herzen", "Energie zurück.", "Schlüssel", "25 Punkte.",
               "Glocken", "Drei Sekunden mehr.", "Sterne", "Ein Tempostoß."],
              ["Modi", "Kampagne", "Level der Reihe nach; Auszeichnungen stärken dich.", "Schwer",
               "Weniger Zeit, schnellere Gegner, eigene Bestwerte.", "Codes", "Drücke # und einen Code."]],
    "about": ["Ein Rennspiel für MIDP 2.0.", "Läuft in MicroEmulator."],
}


def text_file(t):
    w = W()
    for section in [table(t["texts"], 66), t["pairs"], table(t["local"], 56), t["extra"], t["tips"], t["help"]]:
        w.strings(section)
    for page in t["pages"]:
        w.strings(page)
    return w.strings(t["about"]).b


# fonts: style and colour of fonts 0 to 5
font = W().byte(6)
for style, color in [(0, 0xffffff), (1, 0xf89c32), (0, 0xe8e8e8), (0, 0xa0a0a0), (1, 0xffffff), (1, 0xffe060)]:
    font.byte(style).int(color)

# a MIDI file of one empty track: the placeholder for the music
MIDI = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00"


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    write("l", lw.b)
    write("spr", sw.b)
    write("fr", fw.b)
    write("vo", vw.b)
    write("font", font.b)
    write("lang", W().strings(["en", "de"]).b)
    # a /lang that asks for the portal and the demo, for the tests: both readers find their pairs
    os.makedirs("src/test/demo", exist_ok=True)
    with open("src/test/demo/lang", "wb") as f:
        f.write(W().strings(["en", "de"]).utf("portalURL").utf("http://localhost/portal").utf("demo").utf("1")
                .utf("-").utf("demoMsg__en").utf("The demo ends here. Get the full game?")
                .utf("demoURL__en").utf("http://localhost/full").utf("demoMsg__de")
                .utf("Die Demo endet hier. Das ganze Spiel holen?").utf("demoURL__de").utf("http://localhost/voll").b)
    write("text__en.txt", text_file(EN))
    write("text__de.txt", text_file(DE))
    for i, data in enumerate(levels):
        write("l%d" % i, data)
    for i, c in enumerate([0x2f8f3a, 0xc09050, 0x303860, 0x806080]):
        write("bgs%d" % i, W().byte(1).byte(51).image(stripes(200, 60, [0x90c0f0, c, 0x606060])).b)
    write("lm", W().image(box(120, 60, 0xf89c32, 0x203040)).image(box(24, 12, 0x203040)).b)
    write("br", W().image(box(160, 100, 0x203040, 0xf89c32)).b)
    write("splash__en", W().image(box(120, 80, 0x203040, 0xffffff)).b)
    write("title__en", W().image(box(150, 28, 0x304050, 0xffffff)).b)
    icons = [0xff3050, 0xffd700, 0x40e0ff, 0xd0a040, 0xffffff, 0xff40ff, 0xd03030, 0x3050e0, 0x30b040,
             0xe0c020, 0x9040c0, 0xff8020]
    write("hi", W().image(png(16, 192, lambda p: [rect(p, 1, 16 * i + 1, 14, 14, c) for i, c in enumerate(icons)])).b)
    for name, flag in [("lp__en", png(48, 32, lambda p: (rect(p, 0, 0, 48, 32, 0xffffff), rect(p, 20, 0, 8, 32, 0xc02020),
                                                        rect(p, 0, 12, 48, 8, 0xc02020)))),
                       ("lp__de", stripes(48, 32, [0x000000, 0xd00000, 0xffcc00]))]:
        write(name, W().short(len(flag)).raw(flag).b)
    ok = box(24, 16, 0x30b040, 0xffffff)
    write("lpok", W().short(len(ok)).raw(ok).b)
    for s in range(4):
        write("m%d.mid" % s, MIDI)


if __name__ == "__main__":
    main()
