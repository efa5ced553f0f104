#!/usr/bin/env python3
"""Run by Maven: puts the copied AARs' classes on the class paths, makes R and the resources package
that Robolectric loads with Debian's aapt 1, and mends first what aapt 1 and its API 29 framework
cannot read in the AARs' res."""
import glob, io, os, re, shutil, subprocess, zipfile

TARGET = os.path.abspath("target")
APK = f"{TARGET}/resources.ap_"


def unpack(aar, classes):
    """Unzips the AAR's jars into classes (META-INF too, for kotlinc) and its res; gives the res
    folder and the AAR's package."""
    res = f"{TARGET}/aar-res/{os.path.basename(aar)}"
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if re.fullmatch(r"classes\.jar|libs/.*\.jar", entry):
                zipfile.ZipFile(io.BytesIO(z.read(entry))).extractall(classes)
            elif entry.startswith("res/"):
                z.extract(entry, res)
        package = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
    return f"{res}/res", package


def styleable(match):
    """Drops repeated attrs, and format= from android: attrs, inside one declare-styleable."""
    seen = set()

    def attr(a):
        name = re.search(r'name="([^"]+)"', a.group(0)).group(1)
        if name in seen:
            return ""
        seen.add(name)
        return re.sub(r' format="[^"]*"', "", a.group(0)) if name.startswith("android:") else a.group(0)

    return re.sub(r"<attr [^>]*?/>|<attr [^>]*?[^/]>.*?</attr>", attr, match.group(0), flags=re.S)


def mend(path, macros):
    text = open(path, encoding="utf-8").read()
    if "/values" in path:
        text = re.sub(r"<id( |>)", r'<item type="id"\1', text).replace("</id>", "</item>")
        text = re.sub(r'<dimen( name="[^"]+">[^<]*%</)dimen>', r'<item type="dimen"\1item>', text)
        text = re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)
        # aapt 1 knows no android:lStar (API 31); R keeps the field ColorStateListItem_android_lStar.
        text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    elif "/layout" in path:
        text = text.replace('"@id/', '"@+id/')
    # Material's <macro>s are aapt 2's: their values go in place of their uses.
    while "@macro/" in text:
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
    open(path, "w", encoding="utf-8").write(text)


shutil.rmtree(f"{TARGET}/aar-res", ignore_errors=True)
for aar in glob.glob(f"{TARGET}/aar-test/*.aar"):
    unpack(aar, f"{TARGET}/test-classes")
libraries = [unpack(aar, f"{TARGET}/classes") for aar in glob.glob(f"{TARGET}/aar/*.aar")]
folders = [res for res, _ in libraries if os.path.isdir(res)]
for folder in glob.glob(f"{TARGET}/aar-res/*/res/*"):
    version = re.search(r"-v(\d+)$", folder)
    if version and int(version.group(1)) >= 30:
        shutil.rmtree(folder)
paths = [path for res in folders for path in glob.glob(f"{res}/*/*.xml")]
macros = dict(m for path in paths for m in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path).read()))
for path in paths:
    mend(path, macros)

# aapt 1 rejects foregroundServiceType="specialUse" (API 34), so it reads a copy without it.
os.makedirs(f"{TARGET}/aapt/r", exist_ok=True)
manifest = open("src/main/AndroidManifest.xml").read()
open(f"{TARGET}/aapt/AndroidManifest.xml", "w").write(re.sub(r'\s*android:foregroundServiceType="specialUse"', "", manifest))
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", f"{TARGET}/aapt/AndroidManifest.xml", "-S", "src/main/res",
                *[arg for res in folders for arg in ("-S", res)], "-A", "src/main/assets",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-J", f"{TARGET}/aapt/r",
                "--extra-packages", ":".join(package for _, package in libraries), "-F", APK], check=True)
subprocess.run(["javac", "--release", "17", "-nowarn", "-d", f"{TARGET}/classes",
                *glob.glob(f"{TARGET}/aapt/r/**/*.java", recursive=True)], check=True)

# Robolectric finds the resources package, and the manifest whose receivers it registers, here.
os.makedirs(f"{TARGET}/test-classes/com/android/tools", exist_ok=True)
open(f"{TARGET}/test-classes/com/android/tools/test_config.properties", "w").write(
    f"android_resource_apk={APK}\nandroid_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n")
