#!/usr/bin/env python3
"""Builds the Android side that Gradle would: unpacks the AARs in target/aars (classes into target/classes),
links all resources and assets with Debian's aapt into target/app.apk, compiles the R classes, writes the
view binding classes of src/main/res/layout and Robolectric's test_config.properties."""
import glob, os, re, shutil, subprocess, zipfile
import xml.etree.ElementTree as ET

ANDROID = "http://schemas.android.com/apk/res/android"
AAPT = "http://schemas.android.com/aapt"
T = os.path.abspath("target")
CLASSES, GEN, LIBS, ASSETS = T + "/classes", T + "/generated-sources/r", T + "/aar", T + "/assets"
for d in (GEN, LIBS, ASSETS, T + "/generated-sources/binding"):
    shutil.rmtree(d, ignore_errors=True)
for d in (CLASSES, GEN, T + "/generated-sources/binding"):
    os.makedirs(d, exist_ok=True)
shutil.copytree("src/main/assets", ASSETS)


def fix_library_xml(path, text):
    """aapt1 rejects some forms that libraries write for aapt2; rewrite them in the unpacked copy."""
    text = re.sub(r"<id name=", '<item type="id" name=', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]*)"', r'<attr name="\1"', text)
    text = re.sub(r'<attr name="(android:[^"]*)" format="[^"]*"', r'<attr name="\1"', text)
    if "/layout" in path:
        text = text.replace('"@id/', '"@+id/')
    if "aapt:attr" not in text:
        return text
    # An inline <aapt:attr name="android:X"> moves to a file of its own, which attribute X of its parent names.
    for prefix, uri in (("android", ANDROID), ("aapt", AAPT)):
        ET.register_namespace(prefix, uri)
    root, base = ET.fromstring(text), os.path.splitext(path)[0]
    for n, (parent, child) in enumerate((p, c) for p in root.iter() for c in list(p) if c.tag == "{%s}attr" % AAPT):
        name = os.path.basename(base) + "_inline%d" % n
        ET.ElementTree(child[0]).write(os.path.dirname(path) + "/" + name + ".xml", "utf-8", True)
        parent.set("{%s}%s" % (ANDROID, child.get("name").split(":")[1]), "@" + path.split("/")[-2].split("-")[0] + "/" + name)
        parent.remove(child)
    return ET.tostring(root, "unicode")


packages, res_dirs = [], ["src/main/res"]
for aar in sorted(glob.glob(T + "/aars/*.aar")):
    out = LIBS + "/" + os.path.basename(aar)[:-4]
    zipfile.ZipFile(aar).extractall(out)
    for jar in [out + "/classes.jar"] + glob.glob(out + "/libs/*.jar"):
        if os.path.exists(jar):
            zipfile.ZipFile(jar).extractall(CLASSES)
    if os.path.isdir(out + "/assets"):
        shutil.copytree(out + "/assets", ASSETS, dirs_exist_ok=True)
    if os.path.isdir(out + "/res"):
        res_dirs.append(out + "/res")
        for path in glob.glob(out + "/res/*/*.xml"):
            with open(path, encoding="utf-8") as f:
                text = f.read()
            fixed = fix_library_xml(path, text)
            if fixed != text:
                with open(path, "w", encoding="utf-8") as f:
                    f.write(fixed)
    if os.path.exists(out + "/R.txt") and os.path.getsize(out + "/R.txt") > 0:
        packages.append(ET.parse(out + "/AndroidManifest.xml").getroot().get("package"))

cmd = ["aapt", "package", "-f", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml", "-A", ASSETS,
       "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", T + "/app.apk", "-m", "-J", GEN,
       "--extra-packages", ":".join(packages)]
for res in res_dirs:
    cmd += ["-S", res]
subprocess.run(cmd, check=True)
subprocess.run(["javac", "-nowarn", "-d", CLASSES] + glob.glob(GEN + "/**/*.java", recursive=True), check=True)


def view_class(tag):
    if "." in tag:
        return tag
    return ("android.view." if tag in ("View", "ViewStub", "SurfaceView", "TextureView") else "android.widget.") + tag


def camel(name, upper=False):
    words = name.split("_")
    return "".join(w[:1].upper() + w[1:] for w in words) if upper else words[0] + camel("_".join(words[1:]), True)


for layout in glob.glob("src/main/res/layout/*.xml"):
    name = os.path.basename(layout)[:-4]
    root = ET.parse(layout).getroot()
    views = [(e.get("{%s}id" % ANDROID).split("/")[1], view_class(e.tag)) for e in root.iter()
             if e.get("{%s}id" % ANDROID) and e.tag not in ("fragment", "include")]
    binding = camel(name, True) + "Binding"
    fields = "".join(",\n    val %s: %s" % (camel(i), c) for i, c in views)
    finds = "".join(", root.findViewById(R.id.%s)" % i for i, _ in views)
    with open(T + "/generated-sources/binding/" + binding + ".kt", "w") as f:
        f.write(f"""package com.garvero.airport.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garvero.airport.R

class {binding} private constructor(
    val root: {view_class(root.tag)}{fields}
) {{
    companion object {{
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attach: Boolean = false) =
            bind(inflater.inflate(R.layout.{name}, parent, false).also {{ if (attach) parent!!.addView(it) }})

        @JvmStatic
        fun bind(root: View) = {binding}(root as {view_class(root.tag)}{finds})
    }}
}}
""")

os.makedirs(CLASSES + "/com/android/tools", exist_ok=True)
with open(CLASSES + "/com/android/tools/test_config.properties", "w") as f:
    f.write("android_resource_apk=%s/app.apk\nandroid_merged_manifest=%s\n"
            % (T, os.path.abspath("src/main/AndroidManifest.xml")))
