#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

Unpacks the classes of each AAR in target/aar onto the class path (androidx.test's monitor onto the
test class path), rewrites a copy of each AAR's res/ so that Debian's aapt reads it, and runs aapt once
for the app and every library: target/resources.ap_ and R classes in target/generated-sources/r.
"""
import glob, io, os, re, shutil, subprocess, zipfile

TARGET = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_classes(jar_bytes, into):
    with zipfile.ZipFile(io.BytesIO(jar_bytes)) as jar:
        for name in jar.namelist():
            if name.endswith(".class") and not name.startswith("META-INF/"):
                jar.extract(name, into)


def too_new(folder):
    m = re.search(r"-v(\d+)", folder)
    return m is not None and int(m.group(1)) >= 30


def rewrite_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
    text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    text = re.sub(r'<dimen name="([^"]+)">(-?[\d.]+%)</dimen>',
                  r'<item format="fraction" name="\1" type="dimen">\2</item>', text)
    return text


def copy_res(zf, dest):
    entries = [n for n in zf.namelist() if n.startswith("res/") and not n.endswith("/")]
    macros = {}
    for n in entries:
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', zf.read(n).decode("utf-8", "replace")):
            macros[name] = value
    for n in entries:
        folder = n.split("/")[1]
        if too_new(folder):
            continue
        data = zf.read(n)
        if n.endswith(".xml"):
            text = data.decode("utf-8")
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
            while "@macro/" in text:
                text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
            if folder.startswith("values"):
                text = rewrite_values(text)
            if folder.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            data = text.encode("utf-8")
        out = os.path.join(dest, n[len("res/"):])
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, "wb") as f:
            f.write(data)


def main():
    res_root = os.path.join(TARGET, "aar-res")
    shutil.rmtree(res_root, ignore_errors=True)
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar", "*.aar"))):
        base = os.path.basename(aar)[:-len(".aar")]
        into = os.path.join(TARGET, "test-classes" if base.startswith("monitor-") else "classes")
        with zipfile.ZipFile(aar) as zf:
            names = zf.namelist()
            for jar in [n for n in names if n == "classes.jar" or re.match(r"libs/[^/]+\.jar$", n)]:
                unpack_classes(zf.read(jar), into)
            manifest = zf.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            if any(n.startswith("res/") and not n.endswith("/") for n in names):
                dest = os.path.join(res_root, base)
                copy_res(zf, dest)
                if os.path.isdir(dest):
                    res_dirs.append(dest)
                    packages.append(package)
    r_dir = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    cmd = ["aapt", "package", "-f", "-m", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["--auto-add-overlay", "-I", FRAMEWORK, "-F", os.path.join(TARGET, "resources.ap_"),
            "-J", r_dir, "--extra-packages", ":".join(sorted(set(packages)))]
    subprocess.run(cmd, check=True)
    # The first commit's R.java, kept for its ids, is excluded from the compile by its path, and the
    # exclusion applies under every source root. The app's generated R moves out of that path:
    # javac takes a source file given to it whatever its folder.
    app_r = os.path.join(r_dir, "no", "fenvavex", "android", "bikecomputer", "R.java")
    os.makedirs(os.path.join(r_dir, "app"))
    os.replace(app_r, os.path.join(r_dir, "app", "R.java"))


if __name__ == "__main__":
    main()
