#!/usr/bin/env python3
"""Lockfile generator for Android libraries under Maven.
androidx/Google POMs are written for Gradle: hard ranges [x,x] that make Maven's conflict
resolution fail, AAR dependencies declared without <type>aar</type>, KMP root artifacts.
So: let Maven collect the graph (pinning every G:A at the highest version anybody asks for,
like Gradle does), then emit a FLAT dependency list, each with its real packaging as type and
exclusions *:*, into android-libs/pom.xml and android-test-libs/pom.xml."""
import re, subprocess, sys, os, xml.etree.ElementTree as ET
HERE=os.path.dirname(os.path.abspath(__file__)); MAVEN=os.path.dirname(HERE)
M2=os.path.expanduser('~/.m2/repository')
DEP_PLUGIN='org.apache.maven.plugins:maven-dependency-plugin:3.8.1'
def vkey(v):
    return [(1,int(x)) if x.isdigit() else (0,x) for x in re.split(r'[.\-]',v)]
roots=[]
for line in open(os.path.join(HERE,'roots.txt')):
    line=line.strip()
    if not line or line.startswith('#'): continue
    test=line.startswith('@test'); line=line.replace('@test','').strip()
    p=line.split(':'); g,a,v=p[0],p[1],p[2]; t=p[3] if len(p)>3 else 'aar'
    roots.append((g,a,v,t,test))
pins={}  # (g,a) -> version
def dep(g,a,v,t,extra=''):
    return (f'      <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
            +(f'<type>{t}</type>' if t!='jar' else '')+extra+'</dependency>\n')
def write_probe(types):
    dm=''.join(dep(g,a,v,t) for (g,a),v in sorted(pins.items()) for t in sorted(types.get((g,a),{'jar'})))
    ds=''.join(dep(g,a,v,t) for g,a,v,t,_ in roots)
    open(os.path.join(HERE,'pom.xml'),'w').write(f'''<project xmlns="http://maven.apache.org/POM/4.0.0">
  <modelVersion>4.0.0</modelVersion><groupId>org.elderel</groupId><artifactId>gen-probe</artifactId><version>1</version>
  <dependencyManagement><dependencies>
{dm}  </dependencies></dependencyManagement>
  <dependencies>
{ds}  </dependencies>
</project>''')

KOTLIN_VERSION='2.3.21'  # keep = kotlin.version in ../pom.xml
def family(g,a):
    """artifacts that must share one version (Gradle aligns these through BOM/constraints)"""
    if g=='org.jetbrains.kotlin' and a.startswith('kotlin-stdlib'): return 'kotlin-stdlib'
    if g=='org.jetbrains.kotlinx':
        for p in ('kotlinx-coroutines','kotlinx-serialization','atomicfu'):
            if a.startswith(p): return g+':'+p
        return None
    if g=='androidx.annotation': return None if a.startswith('annotation-experimental') else g
    if g=='androidx.core': return g if a in ('core','core-ktx') else None
    if g=='androidx.compose.material': return g+':icons' if a.startswith('material-icons') else g
    if g in ('androidx.lifecycle','androidx.activity','androidx.compose.ui','androidx.compose.runtime',
             'androidx.compose.foundation','androidx.compose.animation','androidx.savedstate',
             'androidx.navigationevent','androidx.datastore','androidx.sqlite','androidx.room',
             'androidx.work','androidx.collection','androidx.window','androidx.tracing','androidx.compose.material3',
             'androidx.concurrent','androidx.arch.core','androidx.emoji2','androidx.appcompat','androidx.vectordrawable'):
        return g
    return None
def unify():
    changed=False
    fams={}
    for (g,a),v in pins.items():
        f=family(g,a)
        if f: fams.setdefault(f,[]).append((g,a))
    for f,gas in fams.items():
        best=KOTLIN_VERSION if f=='kotlin-stdlib' else max((pins[x] for x in gas),key=vkey)
        for x in gas:
            if pins[x]!=best: pins[x]=best; changed=True
    return changed
types={}
node_re=re.compile(r'([\w.\-]+):([\w.\-]+):(\w+):([\w.\-]+):(\w+)(?:.*?\((.*)\))?')
for it in range(40):
    write_probe(types)
    out_file=os.path.join(HERE,'tree.txt')
    r=subprocess.run(['mvn','-B','-q','-f',os.path.join(HERE,'pom.xml'),DEP_PLUGIN+':tree','-Dverbose','-DoutputFile='+out_file],capture_output=True,text=True)
    out=r.stdout+r.stderr
    changed=False
    m=re.search(r'Could not resolve version conflict among \[(.*?)\] ->',out)
    if m:
        for ch in re.split(r', (?=[\w.\-]+:[\w.\-]+:\w+:[\w.\-]+ ->)', m.group(1)):
            g,a,t,v=ch.split(' -> ')[-1].strip().split(':',3)
            v=v.strip('[]').split(',')[0]
            types.setdefault((g,a),set()).add(t)
            if (g,a) not in pins or vkey(v)>vkey(pins[(g,a)]):
                pins[(g,a)]=v; changed=True
        if not changed: sys.exit('stuck on conflict: '+m.group(0)[:2000])
        continue
    if r.returncode!=0: sys.exit(out[-3000:])
    # parse verbose tree: every requested version of every G:A
    for line in open(out_file):
        mm=node_re.search(line)
        if not mm or line.startswith('org.elderel:'): continue
        g,a,t,v,scope,note=mm.groups()
        types.setdefault((g,a),set()).add(t)
        vs=[v]
        if note:
            vs+=re.findall(r'version managed from ([\w.\-]+)',note)
            vs+=re.findall(r'omitted for conflict with ([\w.\-]+)',note)
        for x in vs:
            if (g,a) not in pins or (vkey(x)>vkey(pins[(g,a)]) and family(g,a)!='kotlin-stdlib'):
                pins[(g,a)]=x; changed=True
    if unify(): changed=True
    if not changed: break
print('pinned',len(pins),'artifacts after',it+1,'rounds')
# real packaging of each G:A from its POM
def packaging(g,a,v):
    pom=os.path.join(M2,g.replace('.','/'),a,v,f'{a}-{v}.pom')
    if not os.path.exists(pom):
        subprocess.run(['mvn','-B','-q',DEP_PLUGIN+':get',f'-Dartifact={g}:{a}:{v}:pom','-Dtransitive=false'],capture_output=True)
    txt=open(pom).read()
    m=re.search(r'<packaging>(\w+)</packaging>',txt)
    p=m.group(1) if m else 'jar'
    return 'jar' if p in ('jar','bundle') else p
# which G:A belong to main closure vs test-only: collect main-only tree
def closure(rootset):
    seen=set()
    # from the verbose tree, take the edges by indentation
    stack=[]; edges={}
    for line in open(os.path.join(HERE,'tree.txt')):
        mm=node_re.search(line)
        if not mm: continue
        depth=max(mm.start()//3-1,0)
        ga=(mm.group(1),mm.group(2))
        stack=stack[:depth]; 
        if stack: edges.setdefault(stack[-1],set()).add(ga)
        stack.append(ga)
    todo=list(rootset)
    while todo:
        x=todo.pop()
        if x in seen: continue
        seen.add(x); todo+=list(edges.get(x,()))
    return seen
main=closure({(g,a) for g,a,v,t,test in roots if not test})
allga=set(pins)
testonly=allga-main
SKIP_TEST_DUPS=set()
def emit(module, gas, extra_deps=''):
    body=''
    for g,a in sorted(gas):
        v=pins[(g,a)]
        body+=dep(g,a,v,packaging(g,a,v),'<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>')
    path=os.path.join(MAVEN,module,'pom.xml')
    pom=open(path).read()
    b=pom.index('<!-- GENERATED-BEGIN'); e=pom.index('<!-- GENERATED-END -->')
    open(path,'w').write(pom[:b]+'<!-- GENERATED-BEGIN (gen/gen.py) -->\n'+body+'      '+pom[e:])
    print(module,len(gas),'deps ->',path)
order=[]
for line in open(os.path.join(HERE,'tree.txt')):
    mm=node_re.search(line)
    if mm and (mm.group(1),mm.group(2)) not in order: order.append((mm.group(1),mm.group(2)))
# dependents before dependencies: reverse post-order would be exact; pre-order is close enough,
# then fix: a node must come before everything in its subtree -> use DFS finishing order reversed
edges={}
stack=[]
for line in open(os.path.join(HERE,'tree.txt')):
    mm=node_re.search(line)
    if not mm: continue
    depth=max(mm.start()//3-1,0); ga=(mm.group(1),mm.group(2))
    stack=stack[:depth]
    if stack and stack[-1]!=ga: edges.setdefault(stack[-1],set()).add(ga)
    stack.append(ga)
post=[]; seen=set()
def dfs(x):
    if x in seen: return
    seen.add(x)
    for y in sorted(edges.get(x,())): dfs(y)
    post.append(x)
for x in order: dfs(x)
topo=list(reversed(post))
open(os.path.join(MAVEN,'android-libs','aar-order.txt'),'w').write(''.join(f'{g}:{a}\n' for g,a in topo if packaging(g,a,pins[(g,a)])=='aar'))
emit('android-libs',main)
emit('android-test-libs',testonly)
