#!/usr/bin/env python3
# Stand-in for the Alchemy Markov logic programs learnwts, learnstruct and infer (Alchemy cannot be
# had here).  It reads and writes the same files: an MLN (declarations "name(domain, range)" and
# clauses "weight [!]a(x, y) v ..."), ground-atom .db files ('rel("a", "b")' lines) and, for infer,
# a results file ('rel("a", "b") probability' lines).  Weights are log-odds counted over the data:
# of the groundings of a clause's negated atoms (distinct variables bound to distinct constants),
# how many make one of its positive atoms true (a clause of negated atoms only counts as true for
# the groundings of its first atom that take part in no such binding).
import math, re, sys

def args(argv):
    a, i = {}, 0
    while i < len(argv):
        if argv[i].startswith('-') and i + 1 < len(argv) and not argv[i + 1].startswith('-'):
            a[argv[i]] = argv[i + 1]; i += 2
        else:
            a[argv[i]] = True; i += 1
    return a

ATOM = re.compile(r'(!?)\s*(\w+)\(\s*(\w+)\s*,\s*(\w+)\s*\)')
def read_mln(path):
    decls, clauses = [], []
    for line in open(path):
        line = line.strip()
        if not line or line.startswith('//'): continue
        if line[0].isalpha(): decls.append(line); continue
        w, rest = line.split(None, 1)
        clauses.append([float(w), [(n == '!', r.lower(), x, y) for n, r, x, y in ATOM.findall(rest)]])
    return decls, clauses

def read_db(paths):
    facts = {}
    for p in paths.split(','):
        try:
            for line in open(p):
                m = re.match(r'\s*(\w+)\(\s*"([^"]*)"\s*,\s*"([^"]*)"\s*\)', line)
                if m: facts.setdefault(m.group(1).lower(), set()).add((m.group(2), m.group(3)))
        except IOError:
            pass
    return facts

def bindings(body, facts, b=None, i=0):
    b = b or {}
    if i == len(body):
        if body: yield dict(b)
        return
    _, r, x, y = body[i]
    for a, c in facts.get(r, ()):
        nb = dict(b); ok = True
        for v, k in ((x, a), (y, c)):
            if v in nb: ok &= nb[v] == k
            elif k in nb.values(): ok = False
            else: nb[v] = k
        if ok: yield from bindings(body, facts, nb, i + 1)

def counts(atoms, facts):
    body = [a for a in atoms if a[0]]; head = [a for a in atoms if not a[0]]
    bs = list(bindings(body, facts))
    if head:
        sat = sum(1 for b in bs if any((b.get(x), b.get(y)) in facts.get(r, ()) for _, r, x, y in head))
        return sat, len(bs) - sat
    first = facts.get(body[0][1], set()) if body else set()
    viol = {(b[body[0][2]], b[body[0][3]]) for b in bs}
    return len(first) - len(viol), len(viol)

def fmt(atoms):
    return ' v '.join(('!' if n else '') + '%s(%s, %s)' % (r, x, y) for n, r, x, y in atoms)

def learn(a, min_wt):
    decls, clauses = read_mln(a['-i'])
    facts = read_db(a['-t'])
    with open(a['-o'], 'w') as out:
        out.write('// predicates\n' + ''.join(d + '\n' for d in decls) + '\n// formulas\n')
        for c in clauses:
            sat, viol = counts(c[1], facts)
            w = math.log((sat + 1.0) / (viol + 1.0))
            if abs(w) >= min_wt: out.write('%f %s\n' % (w, fmt(c[1])))

def infer(a):
    decls, clauses = read_mln(a['-i'])
    facts = read_db(a['-e'])
    score = {}
    for q in str(a['-q']).lower().split(';'):
        for g in facts.get(q, ()): score[(q,) + g] = 2.0
    for w, atoms in clauses:
        body = [x for x in atoms if x[0]]; head = [x for x in atoms if not x[0]]
        for b in bindings(body, facts):
            for _, r, x, y in head:
                k = (r, b.get(x), b.get(y))
                if None not in k: score[k] = score.get(k, 0.0) + w
            if not head:
                for _, r, x, y in body:
                    k = (r, b[x], b[y])
                    if k in score: score[k] -= abs(w)
    qs = set(str(a['-q']).lower().split(';'))
    with open(a['-r'], 'w') as out:
        for (r, x, y), s in sorted(score.items()):
            if r in qs: out.write('%s("%s", "%s") %f\n' % (r, x, y, 1 / (1 + math.exp(-(s - 1)))))

if __name__ == '__main__':
    prog, a = sys.argv[1], args(sys.argv[2:])
    if prog == 'infer': infer(a)
    else: learn(a, float(a.get('-minWt', 0)) if prog == 'learnstruct' else 0.0)
