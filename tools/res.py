#!/usr/bin/env python3
"""Build step for the Maven build: unpacks the AARs that Maven copied to target/aars, puts their classes on
the class path (target/classes), links the app's and the libraries' resources with Debian's aapt2, and writes
the R classes (the app's, and each library's from its R.txt with the final ids) and Robolectric's
test_config.properties."""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "fenlario.com.stickers"


def unpack(target):
    """Explodes each AAR once; returns [(name, dir)] in a fixed order."""
    out = []
    for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        folder = os.path.join(target, "aar", name)
        if not os.path.isdir(folder):
            zipfile.ZipFile(aar).extractall(folder)
            jars = [os.path.join(folder, "classes.jar")] + glob.glob(os.path.join(folder, "libs", "*.jar"))
            for jar in jars:
                if os.path.isfile(jar):
                    with zipfile.ZipFile(jar) as z:
                        for entry in z.namelist():
                            if not entry.startswith("META-INF/") or entry.startswith("META-INF/services/"):
                                z.extract(entry, os.path.join(target, "aar-classes"))
        out.append((name, folder))
    shutil.copytree(os.path.join(target, "aar-classes"), os.path.join(target, "classes"), dirs_exist_ok=True)
    return out


def compile_res(res, flat):
    if not os.path.exists(flat):
        subprocess.run(["aapt2", "compile", "--dir", res, "-o", flat], check=True)


def add_asset_folders(apk):
    """Adds an entry for each folder of assets/: Robolectric's AssetManager.list names sub-folders only
    from these (aapt2 writes none)."""
    with zipfile.ZipFile(apk) as z:
        names = set(z.namelist())
    folders = set()
    for name in names:
        if name.startswith("assets/"):
            parts = name.split("/")[:-1]
            for i in range(1, len(parts) + 1):
                folders.add("/".join(parts[:i]) + "/")
    with zipfile.ZipFile(apk, "a") as z:
        for folder in sorted(folders - names):
            z.writestr(zipfile.ZipInfo(folder), b"")


def symbols(path):
    """R.txt lines as {(type, name): (javatype, value)}."""
    table = {}
    with open(path) as f:
        for line in f:
            parts = line.strip().split(" ", 3)
            if len(parts) == 4:
                table[(parts[1], parts[2])] = (parts[0], parts[3])
    return table


def write_r(package, names, table, root):
    by_type = {}
    for (kind, name) in names:
        if (kind, name) in table:
            by_type.setdefault(kind, []).append((name,) + table[(kind, name)])
    lines = ["package %s;" % package, "", "public final class R {"]
    for kind in sorted(by_type):
        lines.append("  public static final class %s {" % kind)
        for name, javatype, value in by_type[kind]:
            if javatype == "int[]":
                lines.append("    public static int[] %s = %s;" % (name, value))
            else:
                lines.append("    public static int %s = %s;" % (name, value))
        lines.append("  }")
    lines.append("}")
    folder = os.path.join(root, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as f:
        f.write("\n".join(lines) + "\n")


def main():
    base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
    target = os.path.join(base, "target")
    work = os.path.join(target, "aapt")
    gen = os.path.join(target, "generated-sources", "r")
    os.makedirs(work, exist_ok=True)
    libraries = unpack(target)
    link = ["aapt2", "link", "--auto-add-overlay", "-I", FRAMEWORK,
            "--manifest", os.path.join(base, "src", "main", "AndroidManifest.xml"),
            "--min-sdk-version", "21", "--target-sdk-version", "34",
            # aapt2 2.19 does not know the <queries> element yet
            "--warn-manifest-validation"]
    packages = []
    for name, folder in libraries:
        res = os.path.join(folder, "res")
        if os.path.isdir(res) and os.listdir(res):
            flat = os.path.join(work, name + ".flat.zip")
            compile_res(res, flat)
            link += ["-R", flat]
        manifest = os.path.join(folder, "AndroidManifest.xml")
        rtxt = os.path.join(folder, "R.txt")
        if os.path.isfile(manifest) and os.path.isfile(rtxt) and os.path.getsize(rtxt):
            package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
            packages.append((package, rtxt))
    app_flat = os.path.join(work, "app.flat.zip")
    if os.path.exists(app_flat):
        os.remove(app_flat)
    compile_res(os.path.join(base, "src", "main", "res"), app_flat)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    rtxt = os.path.join(work, "R.txt")
    link += ["-R", app_flat, "-A", os.path.join(base, "src", "main", "assets"), "--java", gen,
             "--output-text-symbols", rtxt, "-o", os.path.join(target, "resources.ap_")]
    subprocess.run(link, check=True)
    add_asset_folders(os.path.join(target, "resources.ap_"))
    table = symbols(rtxt)
    merged = {}
    for package, path in packages:
        if package != PACKAGE:
            merged.setdefault(package, set()).update(symbols(path).keys())
    for package, names in merged.items():
        write_r(package, sorted(names), table, gen)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(base, "src", "main", "AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
        f.write("android_custom_package=%s\n" % PACKAGE)
    # the tests' temporary folder (surefire's java.io.tmpdir): Robolectric puts the app's data folder
    # under it, so its path holds "/data" as on a device
    os.makedirs(os.path.join(target, "data"), exist_ok=True)


if __name__ == "__main__":
    main()
