# Fix-ups that let aapt 1 read the libraries' resources (run from libs/).
import re,sys,glob
for f in glob.glob('target/aar-res/*/res/values*/*.xml'):
    s=open(f,encoding='utf-8').read(); o=s
    s=re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
    s=re.sub(r'<macro name="[^"]+">[^<]*</macro>\s*', '', s)
    s=re.sub(r'(<attr) format="[^"]*" (name="android:[^"]+")', r'\1 \2', s)
    if s!=o: open(f,'w',encoding='utf-8').write(s)
for f in glob.glob('target/aar-res/*/res/layout*/*.xml'):
    s=open(f,encoding='utf-8').read(); o=s.replace('"@id/','"@+id/')
    if s!=o: open(f,'w',encoding='utf-8').write(o)
for f in glob.glob('target/aar-res/*/res/**/*.xml', recursive=True):
    s=open(f,encoding='utf-8').read()
    o=re.sub(r'\s*android:lStar="[^"]*"','',s)
    o=re.sub(r'<attr name="android:lStar"\s*/>','<attr name="lStar"/>',o)
    if s!=o: open(f,'w',encoding='utf-8').write(o)
