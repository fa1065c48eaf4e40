#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): turns the AARs into class path entries and the
resource APK + R classes that Robolectric and the Kotlin compiler need, since no Android Gradle
plugin runs here.

1. Unzips every AAR under target/aars (copied there by maven-dependency-plugin); their classes.jar
   goes into target/classes (main) or target/test-classes (test-only AARs).
2. Pins, through a generated public.xml, every id that the committed R classes hold.
3. Runs Debian's aapt over src/main/res and the AARs' res: R classes and target/resources.ap_.
4. Writes Robolectric's test_config.properties.
"""
import glob, os, re, shutil, subprocess, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(BASE, 'src/main/AndroidManifest.xml')
MAIN_RES = os.path.join(BASE, 'src/main/res')
# The committed R classes stay the R of their packages: aapt's copies of them are deleted.
COMMITTED_R = ['com/example/hstivi/R.java', 'androidx/lifecycle/runtime/R.java', 'androidx/recyclerview/R.java']
# Type ids that the committed R classes use; the other types go on free ids.
FIXED_TYPES = {'attr': 0x04, 'color': 0x06, 'dimen': 0x07, 'drawable': 0x08, 'id': 0x0b, 'layout': 0x0e,
               'mipmap': 0x0f, 'string': 0x12, 'style': 0x13, 'xml': 0x16}
VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'bool': 'bool', 'integer': 'integer',
              'style': 'style', 'attr': 'attr', 'id': 'id', 'plurals': 'plurals', 'array': 'array',
              'string-array': 'array', 'integer-array': 'array', 'fraction': 'fraction', 'drawable': 'drawable'}


def unzip_aars():
    main = {os.path.basename(p) for p in glob.glob(os.path.join(TARGET, 'aars/main/*.aar'))}
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(TARGET, 'aars/all/*.aar'))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(TARGET, 'aar', name)
        classes = os.path.join(TARGET, 'classes' if name + '.aar' in main else 'test-classes')
        if not os.path.isdir(out):
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs/*.jar')):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(classes)
            # aapt 1 reads no <id name="x"/> (aapt2's form).
            for xml in glob.glob(os.path.join(out, 'res/values*/*.xml')):
                with open(xml, encoding='utf-8') as f:
                    text = f.read()
                fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                if fixed != text:
                    with open(xml, 'w', encoding='utf-8') as f:
                        f.write(fixed)
        if name + '.aar' not in main:
            continue
        res = os.path.join(out, 'res')
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
        with open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8') as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
    return res_dirs, packages


def defined_resources(res_dirs):
    defined = {}
    for res in res_dirs:
        for d in os.listdir(res):
            kind = d.split('-')[0]
            for path in glob.glob(os.path.join(res, d, '*')):
                text = open(path, encoding='utf-8', errors='replace').read() if path.endswith('.xml') else ''
                for n in re.findall(r'@\+id/([\w.]+)', text):
                    defined.setdefault('id', set()).add(n)
                if kind != 'values':
                    defined.setdefault(kind, set()).add(os.path.basename(path).split('.')[0])
                    continue
                for tag, n in re.findall(r'<([\w-]+)\s[^>]*?name="([^"]+)"', text):
                    t = VALUE_TAGS.get(tag)
                    if tag == 'item':
                        m = re.search(r'<item\s[^>]*type="(\w+)"[^>]*name="%s"|<item\s[^>]*name="%s"[^>]*type="(\w+)"'
                                      % (re.escape(n), re.escape(n)), text)
                        t = m and (m.group(1) or m.group(2))
                    if t and not n.startswith('android:'):
                        defined.setdefault(t, set()).add(n.replace('.', '_') if t == 'style' else n)
    return defined


def public_xml(defined, out_dir):
    lines, pinned = [], set()
    for r in COMMITTED_R:
        text = open(os.path.join(BASE, 'src/main/java', r), encoding='utf-8').read()
        for kind, body in re.findall(r'static final class (\w+) \{(.*?)\n    \}', text, re.S):
            for n, value in re.findall(r'static int (\w+) = (\d+);', body):
                if kind in FIXED_TYPES and n in {x.replace('.', '_') for x in defined.get(kind, ())}:
                    real = next(x for x in defined[kind] if x.replace('.', '_') == n)
                    lines.append('<public type="%s" name="%s" id="0x%08x"/>' % (kind, real, int(value)))
                    if kind == 'id':  # aapt 1 takes a pin of a layout's @+id only beside a values entry
                        lines.append('<item type="id" name="%s"/>' % real)
                    pinned.add(kind)
    free = iter(i for i in range(2, 0x40) if i not in FIXED_TYPES.values())
    for kind in sorted(defined):
        if kind not in FIXED_TYPES:
            lines.append('<public type="%s" name="%s" id="0x7f%02x0000"/>' % (kind, sorted(defined[kind])[0], next(free)))
        elif kind not in pinned:
            lines.append('<public type="%s" name="%s" id="0x7f%02x0000"/>' % (kind, sorted(defined[kind])[0], FIXED_TYPES[kind]))
    os.makedirs(os.path.join(out_dir, 'values'), exist_ok=True)
    with open(os.path.join(out_dir, 'values/public.xml'), 'w', encoding='utf-8') as f:
        f.write('<resources>\n%s\n</resources>\n' % '\n'.join(sorted(set(lines))))


def main():
    res_dirs, packages = unzip_aars()
    pub = os.path.join(TARGET, 'public-res')
    public_xml(defined_resources([MAIN_RES] + res_dirs), pub)
    gen = os.path.join(TARGET, 'generated-sources/r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    extra = sorted(set(packages) - {'androidx.lifecycle.runtime', 'androidx.recyclerview', 'com.example.hstivi'})
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST, '-I', FRAMEWORK,
           '-S', pub, '-S', MAIN_RES] + sum([['-S', r] for r in res_dirs], []) + \
          ['-J', gen, '--extra-packages', ':'.join(extra), '-F', os.path.join(TARGET, 'resources.ap_')]
    subprocess.run(cmd, check=True)
    for r in COMMITTED_R:
        if os.path.exists(os.path.join(gen, r)):
            os.remove(os.path.join(gen, r))
    config = os.path.join(TARGET, 'test-classes/com/android/tools/test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.hstivi\n'
                % (MANIFEST, os.path.join(TARGET, 'resources.ap_')))


if __name__ == '__main__':
    main()
