#!/usr/bin/env python3
"""Links the app's and the AARs' resources with Debian's aapt (run by Maven in generate-sources).

Each AAR in target/aars is unzipped, its classes go into target/classes, its resources are mended
for aapt 1. aapt writes R for the app and every library into target/generated-sources/r and the
resource table into target/resources.ap_. The ids of the first commit (src/main/resids/R.java) are
kept through a generated public.xml; attrs can't keep theirs (aapt 1 wants attr as type 1).
"""
import glob, os, re, shutil, subprocess, sys, zipfile

TOP = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(TOP, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(TOP, "src/main/AndroidManifest.xml")
APP_RES = os.path.join(TOP, "src/main/res")
OUT_R = os.path.join(T, "generated-sources/r")


def unpack_aars():
    libs = []
    for aar in sorted(glob.glob(os.path.join(T, "aars/*.aar"))):
        name = os.path.basename(aar)[:-4]
        d = os.path.join(T, "aar", name)
        if os.path.isdir(d):
            shutil.rmtree(d)
        with zipfile.ZipFile(aar) as z:
            z.extractall(d)
        for jar in [os.path.join(d, "classes.jar")] + glob.glob(os.path.join(d, "libs/*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for n in z.namelist():
                        if not n.startswith("META-INF/"):
                            z.extract(n, os.path.join(T, "classes"))
        pkg = re.search(r'package="([^"]+)"', open(os.path.join(d, "AndroidManifest.xml")).read()).group(1)
        res = os.path.join(d, "res")
        if os.path.isdir(res):
            mend(res)
            libs.append((pkg, res))
    return libs


def mend(res):
    for f in glob.glob(os.path.join(res, "*/*.xml")):
        s = open(f, encoding="utf-8").read()
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
        t = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', t)
        t = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', t)
        t = t.replace('<attr name="android:lStar"/>', "")
        if "/layout" in os.path.dirname(f):
            t = t.replace('"@id/', '"@+id/')
        if t != s:
            open(f, "w", encoding="utf-8").write(t)


def link(libs, extra_res, out_r):
    if os.path.isdir(out_r):
        shutil.rmtree(out_r)
    os.makedirs(out_r)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST]
    for r in extra_res + [APP_RES] + [r for _, r in libs]:
        cmd += ["-S", r]
    cmd += ["--extra-packages", ":".join(sorted({p for p, _ in libs})), "-I", FRAMEWORK,
            "-J", out_r, "-F", os.path.join(T, "resources.ap_")]
    subprocess.run(cmd, check=True)


def ids(path):
    table, cls = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            cls = m.group(1)
            continue
        m = re.match(r"\s*public static final int (\w+)\s*=\s*(\w+);", line)
        if m and cls not in ("attr", "styleable"):
            table[(cls, m.group(1))] = int(m.group(2), 0)
    return table


def pin(first_r):
    old = ids(os.path.join(TOP, "src/main/resids/R.java"))
    new = ids(first_r)
    res = os.path.join(T, "public-res/values")
    os.makedirs(res, exist_ok=True)
    pub, idl = [], []
    for (cls, name), value in sorted(old.items()):
        if (cls, name) in new:
            pub.append('    <public type="%s" name="%s" id="0x%08x"/>' % (cls, name, value))
            if cls == "id":
                idl.append('    <item type="id" name="%s"/>' % name)
    open(os.path.join(res, "public.xml"), "w").write("<resources>\n%s\n</resources>\n" % "\n".join(pub))
    open(os.path.join(res, "pinned_ids.xml"), "w").write("<resources>\n%s\n</resources>\n" % "\n".join(idl))
    return os.path.dirname(res)


def main():
    libs = unpack_aars()
    first = os.path.join(T, "r-first")
    link(libs, [], first)
    pinned = pin(os.path.join(first, "com/lanvevan/tracker/R.java"))
    link(libs, [pinned], OUT_R)
    core = os.path.join(OUT_R, "androidx/core/R.java")
    if os.path.exists(core):
        s = open(core).read()
        m = re.search(r"int ColorStateListItem_lStar\s*=\s*(\w+);", s)
        if m and "ColorStateListItem_android_lStar" not in s:
            s = s.replace(m.group(0), m.group(0) + "\n        public static final int ColorStateListItem_android_lStar = %s;" % m.group(1))
            open(core, "w").write(s)


if __name__ == "__main__":
    sys.exit(main())
