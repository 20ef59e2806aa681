#!/usr/bin/env python3
"""Build step run by Maven (generate-sources), from the project's root.

1. Unpacks each AAR that Maven copied to target/aar-files and puts its classes into target/classes.
2. Rewrites the AARs' resources for Debian's aapt (v1), then runs aapt once: R classes for
   com.evvador, com.lornerex and every library package, and target/resources.ap_.
3. Writes the properties file that tells Robolectric where the manifest and resources are.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.getcwd()
TARGET = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
# packages whose R classes the first commit holds itself
OWN_R = {'androidx.lifecycle.runtime', 'androidx.lifecycle.ktx', 'androidx.savedstate.ktx',
         'com.example.odermanpos', 'com.branono.devicerecognizer'}


def aars():
    """Unpacks each AAR of target/aar-files (copied there by Maven) once; returns their folders."""
    files, base = os.path.join(TARGET, 'aar-files'), os.path.join(TARGET, 'aars')
    out = []
    for name in sorted(os.listdir(files)) if os.path.isdir(files) else []:
        dest = os.path.join(base, name[:-4])
        if not os.path.isdir(dest):
            with zipfile.ZipFile(os.path.join(files, name)) as z:
                z.extractall(dest)
        out.append(dest)
    return out


def unpack_classes():
    classes = os.path.join(TARGET, 'classes')
    for aar in aars():
        jars = [os.path.join(aar, 'classes.jar')]
        libs = os.path.join(aar, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
        for jar in jars:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/')])


def framework_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'spec resource 0x0101\w+ android:attr/(\w+)', out))


def new_folder(name):
    m = re.search(r'-v(\d+)$', name)
    return m and int(m.group(1)) >= 30


def rewrite(text, kind, attrs, macros):
    for name, value in macros.items():
        text = text.replace('@macro/' + name, value)
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>\s*', '', text)
    if kind == 'values':
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
        text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', text)
        text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
        text = re.sub(r'<dimen name="([^"]+)">(-?[\d.]+)</dimen>',
                      r'<item name="\1" type="dimen" format="float">\2</item>', text)

        def attr(m):
            name = m.group(1)
            if name in attrs:
                return m.group(0)
            return '<attr name="android_%s" format="reference|color|dimension|float|integer|boolean|string|fraction"/>' % name
        text = re.sub(r'<attr name="android:(\w+)"\s*/>', attr, text)
        text = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>',
                      lambda m: m.group(0) if m.group(1) in attrs else '', text)
    else:
        text = text.replace('"@id/', '"@+id/')
        text = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: m.group(0) if m.group(1) in attrs else '', text)
    return text


def library_res(attrs):
    """Copies each AAR's res into target/lib-res, rewritten for aapt v1; returns (dirs, packages)."""
    dirs, packages = [], []
    out_base = os.path.join(TARGET, 'lib-res')
    for aar in aars():
        manifest = os.path.join(aar, 'AndroidManifest.xml')
        package = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)
        if package not in OWN_R:
            packages.append(package)
        res = os.path.join(aar, 'res')
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        dest = os.path.join(out_base, os.path.basename(aar))
        dirs.append(dest)
        if os.path.isdir(dest):
            continue
        macros = {}
        for folder in os.listdir(res):
            if folder.startswith('values'):
                for f in os.listdir(os.path.join(res, folder)):
                    text = open(os.path.join(res, folder, f), encoding='utf-8').read()
                    macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
        for folder in os.listdir(res):
            if new_folder(folder):
                continue
            os.makedirs(os.path.join(dest, folder), exist_ok=True)
            for f in os.listdir(os.path.join(res, folder)):
                src = os.path.join(res, folder, f)
                if f.endswith('.xml'):
                    text = open(src, encoding='utf-8').read()
                    kind = 'values' if folder.startswith('values') else 'file'
                    with open(os.path.join(dest, folder, f), 'w', encoding='utf-8') as w:
                        w.write(rewrite(text, kind, attrs, macros))
                else:
                    shutil.copy(src, os.path.join(dest, folder, f))
    return dirs, packages


def resources():
    attrs = framework_attrs()
    dirs, packages = library_res(attrs)
    gen = os.path.join(TARGET, 'generated-sources/r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'),
           '-S', os.path.join(ROOT, 'src/main/res')]
    for d in dirs:
        cmd += ['-S', d]
    assets = os.path.join(ROOT, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['--auto-add-overlay', '--no-version-vectors',
            '--extra-packages', ':'.join(sorted(set(packages)) + ['com.lornerex']),
            '-I', FRAMEWORK, '-J', gen, '-F', os.path.join(TARGET, 'resources.ap_')]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode:
        sys.stderr.write(result.stderr)
        sys.exit('aapt failed')
    props = os.path.join(TARGET, 'test-classes/com/android/tools')
    os.makedirs(props, exist_ok=True)
    with open(os.path.join(props, 'test_config.properties'), 'w') as w:
        w.write('android_merged_manifest=%s\n' % os.path.join(ROOT, 'src/main/AndroidManifest.xml'))
        w.write('android_resource_apk=%s\n' % os.path.join(TARGET, 'resources.ap_'))
        w.write('android_custom_package=com.evvador\n')


if __name__ == '__main__':
    unpack_classes()
    resources()
