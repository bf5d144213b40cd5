#!/usr/bin/env python3
"""Android part of the Maven build: AAR classes, resources and R.

usage: android_res.py main|test <basedir> <framework-res.apk>

main: unzips the AARs that maven-dependency-plugin copied to target/aar-files, puts their classes into
      target/classes, rewrites what Debian's aapt (API 29) can't read in their res/, runs aapt to make
      R.java (target/generated-sources/r) and target/resources.ap_, and tells Robolectric where they are
      (target/test-classes/com/android/tools/test_config.properties).
test: puts the classes of the test-only AARs (target/aar-test-files) into target/test-classes.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

# Packages whose R aapt writes besides the app's. androidx.cardview keeps the R.java of src/main/java.
OWN_EXTRA_PACKAGES = ['com.miverel.login']
SKIP_R_PACKAGES = {'androidx.cardview'}


def unzip_aar(aar, dest):
    if os.path.isdir(dest) and os.path.getmtime(dest) >= os.path.getmtime(aar):
        return False
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    return True


def extract_classes(aar_dir, classes_dir):
    jars = [os.path.join(aar_dir, 'classes.jar')]
    libs = os.path.join(aar_dir, 'libs')
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
    for jar in jars:
        if not os.path.isfile(jar):
            continue
        with zipfile.ZipFile(jar) as z:
            for name in z.namelist():
                if name.startswith('META-INF') or name.endswith('/'):
                    continue
                target = os.path.join(classes_dir, name)
                if os.path.exists(target):
                    continue
                os.makedirs(os.path.dirname(target), exist_ok=True)
                with z.open(name) as src, open(target, 'wb') as dst:
                    shutil.copyfileobj(src, dst)


def res_files(res):
    for d in sorted(os.listdir(res)):
        full = os.path.join(res, d)
        if os.path.isdir(full):
            for f in sorted(os.listdir(full)):
                if f.endswith('.xml'):
                    yield d, os.path.join(full, f)


def patch_res(res):
    """Rewrites an AAR's res/ into what aapt 1 linking against API 29 accepts."""
    for d in list(os.listdir(res)):
        m = re.search(r'-v(\d+)$', d)
        if m and int(m.group(1)) > 29:
            shutil.rmtree(os.path.join(res, d))
    macros = {}
    for d, path in res_files(res):
        if d.startswith('values'):
            text = open(path, encoding='utf-8').read()
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                macros[name] = value
    for d, path in res_files(res):
        text = open(path, encoding='utf-8').read()
        new = text
        if d.startswith('values'):
            new = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', new)
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<attr name="android:lStar"\s*/>', '', new)
            new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', new)
            new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', new)
            new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                         r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
        else:
            new = re.sub(r'\s(android|app):lStar="[^"]*"', '', new)
            new = new.replace('"@id/', '"@+id/')
        if macros:
            new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), new)
        if new != text:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(new)


def manifest_package(aar_dir):
    path = os.path.join(aar_dir, 'AndroidManifest.xml')
    if not os.path.isfile(path):
        return None
    m = re.search(r'package="([^"]+)"', open(path, encoding='utf-8').read())
    return m.group(1) if m else None


def main(base, framework):
    target = os.path.join(base, 'target')
    classes = os.path.join(target, 'classes')
    os.makedirs(classes, exist_ok=True)
    aar_files = os.path.join(target, 'aar-files')
    res_dirs, packages = [], []
    for aar in sorted(os.listdir(aar_files)) if os.path.isdir(aar_files) else []:
        if not aar.endswith('.aar'):
            continue
        dest = os.path.join(target, 'aar', aar[:-4])
        fresh = unzip_aar(os.path.join(aar_files, aar), dest)
        extract_classes(dest, classes)
        res = os.path.join(dest, 'res')
        if os.path.isdir(res) and os.listdir(res):
            if fresh:
                patch_res(res)
            res_dirs.append(res)
            pkg = manifest_package(dest)
            if pkg and pkg not in SKIP_R_PACKAGES and pkg not in packages:
                packages.append(pkg)
    gen = os.path.join(target, 'generated-sources', 'r')
    os.makedirs(gen, exist_ok=True)
    apk = os.path.join(target, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', os.path.join(base, 'src/main/AndroidManifest.xml')]
    for res in [os.path.join(base, 'src/main/res')] + res_dirs:
        if os.path.isdir(res):
            cmd += ['-S', res]
    assets = os.path.join(base, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-I', framework, '-J', gen, '-F', apk,
            '--extra-packages', ':'.join(OWN_EXTRA_PACKAGES + packages)]
    subprocess.run(cmd, check=True)
    config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.join(base, 'src/main/AndroidManifest.xml'))
        f.write('android_resource_apk=%s\n' % apk)
        f.write('android_custom_package=com.miverel.esafemepro\n')


def test(base):
    target = os.path.join(base, 'target')
    main_aars = set(os.listdir(os.path.join(target, 'aar-files'))) \
        if os.path.isdir(os.path.join(target, 'aar-files')) else set()
    test_files = os.path.join(target, 'aar-test-files')
    for aar in sorted(os.listdir(test_files)) if os.path.isdir(test_files) else []:
        if not aar.endswith('.aar') or aar in main_aars:
            continue
        dest = os.path.join(target, 'aar-test', aar[:-4])
        unzip_aar(os.path.join(test_files, aar), dest)
        extract_classes(dest, os.path.join(target, 'test-classes'))


if __name__ == '__main__':
    mode, basedir = sys.argv[1], os.path.abspath(sys.argv[2])
    if mode == 'main':
        main(basedir, sys.argv[3])
    else:
        test(basedir)
