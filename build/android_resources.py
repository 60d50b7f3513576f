#!/usr/bin/env python3
"""Puts the AndroidX/Material AARs into the build and links the app's resources with Debian's aapt.

Maven puts no AAR on a class path, so the build copies them to target/aar/{main,test}
(maven-dependency-plugin), then this script:
- unpacks each AAR; its classes.jar and libs/*.jar go into target/classes (test AARs into
  target/test-classes), where javac and the tests find them;
- rewrites the few spots of the AARs' res that aapt 1 can't read;
- runs aapt over the app's res and every AAR's res: R.java for the app and each library package
  (target/generated-sources/r) and the resources apk that Robolectric loads (target/resources.ap_);
- writes com/android/tools/test_config.properties, which tells Robolectric where they are.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack_jar(jar, into):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if n.endswith('/') or n.startswith('META-INF/'):
                continue
            z.extract(n, into)


def rewrite_res(res):
    """The rewrites aapt 1 needs, nothing more."""
    for d, _, files in os.walk(res):
        for f in files:
            if not f.endswith('.xml'):
                continue
            p = os.path.join(d, f)
            with open(p, encoding='utf-8') as fh:
                t = fh.read()
            n = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
            if 'declare-styleable' in n:
                n = re.sub(r'<attr format="[^"]*" (name="android:(?:alpha|translation[XYZ])")', r'<attr \1', n)
            if f in ('material_clock_period_toggle.xml', 'material_timepicker_dialog.xml'):
                n = re.sub(r'"@id/', '"@+id/', n)
            if n != t:
                with open(p, 'w', encoding='utf-8') as fh:
                    fh.write(n)


def unpack_aars(kind, classes_dir):
    src = os.path.join(TARGET, 'aar', kind)
    res_dirs, packages = [], []
    if not os.path.isdir(src):
        return res_dirs, packages
    for name in sorted(os.listdir(src)):
        if not name.endswith('.aar'):
            continue
        out = os.path.join(TARGET, 'aar-unpacked', name[:-4])
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(src, name)) as z:
            z.extractall(out)
        libs = os.path.join(out, 'libs')
        jars = [os.path.join(out, 'classes.jar')]
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
        for jar in jars:
            if os.path.isfile(jar):
                unpack_jar(jar, classes_dir)
        res = os.path.join(out, 'res')
        # The old support library is there for slidinguppanel's classes only; its res repeat
        # AndroidX's attributes in other formats, which aapt refuses.
        if name.startswith(('support-compat-', 'recyclerview-v7-')):
            continue
        if os.path.isdir(res) and any(os.listdir(res)):
            rewrite_res(res)
            with open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8') as fh:
                pkg = re.search(r'package="([^"]+)"', fh.read()).group(1)
            res_dirs.append(res)
            packages.append(pkg)
    return res_dirs, packages


def main():
    classes = os.path.join(TARGET, 'classes')
    test_classes = os.path.join(TARGET, 'test-classes')
    res_dirs, packages = unpack_aars('main', classes)
    unpack_aars('test', test_classes)
    manifest = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
    app_res = os.path.join(ROOT, 'src/main/res')
    assets = os.path.join(ROOT, 'src/main/assets')
    gen = os.path.join(TARGET, 'generated-sources', 'r')
    apk = os.path.join(TARGET, 'resources.ap_')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-J', gen, '-M', manifest]
    for r in [app_res] + res_dirs if os.path.isdir(app_res) else res_dirs:
        cmd += ['-S', r]
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-I', FRAMEWORK, '--extra-packages', ':'.join(sorted(set(packages))), '-F', apk]
    if subprocess.call(cmd) != 0:
        sys.exit('aapt failed')
    config = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as fh:
        fh.write('android_merged_manifest=%s\nandroid_merged_resources=%s\nandroid_merged_assets=%s\n'
                 'android_resource_apk=%s\nandroid_custom_package=jp.selvedex.mle.soundtune\n'
                 % (manifest, app_res, assets, apk))


if __name__ == '__main__':
    main()
