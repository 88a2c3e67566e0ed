"""Prepares the app's sources before Kotlin and javac run.
1. target/sources: one tree of links to every file of src/main/java and of each stubs/NAME folder, except those
   named in exclusions.txt.
2. target/generated-sources/buildconfig: BuildConfig for the chosen flavor (as a Gradle product flavor would make it),
   with the manifest's version.
3. aapt: R for the app and every library package (target/generated-sources/r) and the resource apk that
   Robolectric loads (target/resources.ap_), with test_config.properties pointing Robolectric at it.
Usage: prepare.py ROOT TARGET FLAVOR TEST_HE"""
import os, re, shutil, subprocess, sys

root, target, flavor, test_he = sys.argv[1:5]
here = os.path.dirname(os.path.abspath(__file__))

excluded = set()
for line in open(os.path.join(here, "exclusions.txt")):
    line = line.split("#", 1)[0].strip()
    if line:
        excluded.add(line)

sources = os.path.join(target, "sources")
shutil.rmtree(sources, ignore_errors=True)
# classes of files since left out must not stand in for them
shutil.rmtree(os.path.join(target, "classes"), ignore_errors=True)
stubs = os.path.join(root, "stubs")
tops = [os.path.join(root, "src", "main", "java")] + sorted(
    os.path.join(stubs, d) for d in os.listdir(stubs)) if os.path.isdir(stubs) else []
for top in tops or [os.path.join(root, "src", "main", "java")]:
    for folder, _, names in os.walk(top):
        for name in names:
            path = os.path.join(folder, name)
            if os.path.relpath(path, root) in excluded or not name.endswith((".kt", ".java")):
                continue
            link = os.path.join(sources, os.path.relpath(path, top))
            os.makedirs(os.path.dirname(link), exist_ok=True)
            os.symlink(path, link)
missing = [e for e in excluded if not os.path.exists(os.path.join(root, e))]
if missing:
    sys.exit("exclusions.txt names files that do not exist: %s" % missing)

gen = os.path.join(target, "generated-sources")
bc = os.path.join(gen, "buildconfig", "com", "garvotix", "music")
os.makedirs(bc, exist_ok=True)
manifest = open(os.path.join(root, "src", "main", "AndroidManifest.xml"), encoding="utf-8").read()
version_code = re.search(r'android:versionCode="([^"]+)"', manifest).group(1)
version_name = re.search(r'android:versionName="([^"]+)"', manifest).group(1)
with open(os.path.join(bc, "BuildConfig.java"), "w") as f:
    f.write("""package com.garvotix.music;

import com.garvotix.music.core.data.CompanyName;

/** Generated from the build's flavor property. */
public final class BuildConfig {
    public static final String FLAVOR = "%s";
    public static final CompanyName COMPANY = CompanyName.%s;
    public static final boolean TEST_HE = %s;
    public static final int VERSION_CODE = %s;
    public static final String VERSION_NAME = "%s";
}
""" % (flavor.lower(), flavor, test_he, version_code, version_name))

libraries = os.path.join(root, "build", "libraries", "target", "aars")
res_dirs, packages = [], ["tj.megamusic", "pro.userx", "com.facebook"]
for folder in open(os.path.join(libraries, "order.txt")).read().split():
    if os.path.isdir(os.path.join(folder, "res")):
        res_dirs += ["-S", os.path.join(folder, "res")]
    manifest = open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8").read()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    if package not in packages:
        packages.append(package)
r_dir = os.path.join(gen, "r")
shutil.rmtree(r_dir, ignore_errors=True)
os.makedirs(r_dir)
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", os.path.join(root, "src", "main", "AndroidManifest.xml"),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", os.path.join(root, "src", "main", "res")] + res_dirs +
               ["-A", os.path.join(root, "src", "main", "assets")] * os.path.isdir(os.path.join(root, "src", "main", "assets")) +
               ["--extra-packages", ":".join(packages), "-J", r_dir,
                "-F", os.path.join(target, "resources.ap_")], check=True)

tools = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(tools, exist_ok=True)
with open(os.path.join(tools, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.garvotix.music\n"
            % (os.path.join(root, "src", "main", "AndroidManifest.xml"), os.path.join(target, "resources.ap_")))
