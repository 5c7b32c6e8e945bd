#!/usr/bin/env python3
"""Build step run by Maven at generate-sources (see pom.xml).

Unpacks the Android libraries (AARs) that Maven resolved: their classes go on the class path, their
resources are packaged with the app's by Debian's aapt against the Android 10 framework-res.apk, which
writes the app's R, the resources apk that Robolectric reads and the symbol table from which each
library's own R class is written.
"""
import os
import re
import shutil
import subprocess
import xml.etree.ElementTree as ET
import zipfile

TARGET = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'com.pelvalix.record.ing'
ANDROID_NS = '{http://schemas.android.com/apk/res/android}'


def read_list(name):
    path = os.path.join(TARGET, name)
    if not os.path.exists(path):
        return []
    return [p for p in open(path).read().strip().split(os.pathsep) if p]


def unpack(aar, classes_dir):
    """Unzips one AAR under target/aar and its jars into classes_dir; returns its folder."""
    name = os.path.basename(aar)[:-4]
    out = os.path.join(TARGET, 'aar', name)
    if not os.path.exists(os.path.join(out, '.done')):
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        jars = [os.path.join(out, 'classes.jar')]
        libs = os.path.join(out, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for entry in z.namelist():
                        if not entry.startswith('META-INF/'):
                            z.extract(entry, classes_dir)
        patch_res(os.path.join(out, 'res'), name.startswith('cropper-'))
        open(os.path.join(out, '.done'), 'w').close()
    return out


def patch_res(res, sample_styles=False):
    """Rewrites the few aapt2-only forms that aapt1 refuses. With sample_styles, leaves out the styles of the
    library's sample app (the cropper's AppBaseTheme on Holo in values-v11/-v14 would outrank QMUI's, on which
    the app's theme rests)."""
    if not os.path.isdir(res):
        return
    for folder in os.listdir(res):
        for f in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, f)
            if not f.endswith('.xml'):
                continue
            text = open(path, encoding='utf-8').read()
            new = text
            if folder.startswith('values'):
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', new)
                new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
                if sample_styles:
                    new = re.sub(r'<style name="App(Base)?Theme".*?</style>', '', new, flags=re.S)
            else:
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                open(path, 'w', encoding='utf-8').write(new)


def pom_deps(aar):
    """The group:artifact names that an AAR's POM (beside it in the local repository) depends on."""
    pom = aar[:-4] + '.pom'
    deps = []
    if os.path.exists(pom):
        root = ET.parse(pom).getroot()
        ns = root.tag[:root.tag.index('}') + 1] if root.tag.startswith('{') else ''
        for d in root.iter(ns + 'dependency'):
            deps.append(d.findtext(ns + 'groupId') + ':' + d.findtext(ns + 'artifactId'))
    return deps


def ga(aar):
    """group:artifact from a path in the local repository (.../group/path/artifact/version/x.aar)."""
    parts = aar.split(os.sep)
    repo = parts.index('repository')
    return '.'.join(parts[repo + 1:-3]) + ':' + parts[-3]


def order(aars):
    """Each library before the libraries it depends on (the first -S wins in aapt)."""
    by_ga = {ga(a): a for a in aars}
    seen, post = set(), []

    def visit(a):
        if a in seen:
            return
        seen.add(a)
        for d in pom_deps(a):
            if d in by_ga:
                visit(by_ga[d])
        post.append(a)

    for a in aars:
        visit(a)
    return list(reversed(post))


def symbols(path):
    table = {}
    for line in open(path):
        kind, typ, name, value = line.rstrip('\n').split(' ', 3)
        table[(typ, name)] = (kind, value)
    return table


def write_library_r(package, lib_symbols, app_symbols, out_dir):
    types = {}
    for line in open(lib_symbols):
        kind, typ, name, _ = line.rstrip('\n').split(' ', 3)
        if (typ, name) in app_symbols:
            types.setdefault(typ, []).append((kind, name, app_symbols[(typ, name)][1]))
    folder = os.path.join(out_dir, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'R.java'), 'w') as out:
        out.write('package %s;\n\npublic final class R {\n' % package)
        for typ, fields in types.items():
            out.write('  public static final class %s {\n' % typ)
            for kind, name, value in fields:
                if kind == 'int[]':
                    out.write('    public static int[] %s = %s;\n' % (name, value))
                else:
                    out.write('    public static int %s = %s;\n' % (name, value))
            out.write('  }\n')
        out.write('}\n')


def main():
    classes = os.path.join(TARGET, 'classes')
    test_classes = os.path.join(TARGET, 'test-classes')
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    aars = read_list('aars.txt')
    libs = [unpack(a, classes) for a in order(aars)]
    for a in read_list('test-aars.txt'):
        if a not in aars:
            unpack(a, test_classes)

    gen = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    symbols_dir = os.path.join(TARGET, 'symbols')
    os.makedirs(symbols_dir, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '--min-sdk-version', '21', '--target-sdk-version', '29',
           '-M', 'src/main/AndroidManifest.xml', '-I', FRAMEWORK, '-S', 'src/main/res']
    for lib in libs:
        if os.path.isdir(os.path.join(lib, 'res')):
            cmd += ['-S', os.path.join(lib, 'res')]
    assets = os.path.join(TARGET, 'assets')
    shutil.rmtree(assets, ignore_errors=True)
    for src in ['src/main/assets'] + [os.path.join(lib, 'assets') for lib in libs]:
        if os.path.isdir(src):
            shutil.copytree(src, assets, dirs_exist_ok=True)
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-J', gen, '--output-text-symbols', symbols_dir, '-F', os.path.join(TARGET, 'app.ap_')]
    subprocess.run(cmd, check=True)

    app_symbols = symbols(os.path.join(symbols_dir, 'R.txt'))
    for lib in libs:
        r_txt = os.path.join(lib, 'R.txt')
        manifest = os.path.join(lib, 'AndroidManifest.xml')
        if os.path.exists(r_txt) and os.path.getsize(r_txt) and os.path.exists(manifest):
            package = ET.parse(manifest).getroot().get('package')
            if package and package != PACKAGE:
                write_library_r(package, r_txt, app_symbols, gen)

    config = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as out:
        out.write('android_resource_apk=%s\n' % os.path.abspath(os.path.join(TARGET, 'app.ap_')))
        out.write('android_merged_manifest=%s\n' % os.path.abspath('src/main/AndroidManifest.xml'))
        out.write('android_custom_package=%s\n' % PACKAGE)


if __name__ == '__main__':
    main()
