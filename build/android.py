#!/usr/bin/env python3
"""Android steps that Maven has no plug-in for here, run at generate-sources:
unpacks the AARs that copy-dependencies put in target/aars (classes into target/classes,
test-scope ones from target/aars-test into target/test-classes), links the app's and the AARs'
resources with Debian's aapt v1 into target/android/resources.ap_, writes the app's R and one R
per AAR package, and the test_config.properties through which Robolectric finds them."""
import os, re, shutil, subprocess, sys, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(root, "target")
work = os.path.join(target, "android")
gen = os.path.join(target, "generated-sources", "r")
framework = sys.argv[1] if len(sys.argv) > 1 else "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.welroza.idphoto"
# The engine reads its strings from its own R; it is linked into the app, so it gets the app's R.
ENGINE_PACKAGE = "com.welroza.mediaeditor.editor"


def unpack_classes(aar, dest):
    """classes.jar and libs/*.jar of one AAR into dest, META-INF/*.kotlin_module kept."""
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with z.open(name) as jar, zipfile.ZipFile(jar) as classes:
                    for entry in classes.namelist():
                        if entry.endswith("/") or (entry.startswith("META-INF/") and not entry.endswith(".kotlin_module")):
                            continue
                        out = os.path.join(dest, entry)
                        os.makedirs(os.path.dirname(out), exist_ok=True)
                        with open(out, "wb") as f:
                            f.write(classes.read(entry))


def aapt1_xml(text, in_layout):
    """The few rewrites that aapt v1 needs in newer AAR resources."""
    text = re.sub(r"<id\s+name=", "<item type=\"id\" name=", text)
    text = re.sub(r"(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)",
                  lambda m: m.group(1) + re.sub(r'<attr\b[^>]*name="android:[^"]+"[^>]*?/?>', lambda a: re.sub(r'\s+format="[^"]*"', "", a.group(0)), m.group(2)) + m.group(3),
                  text, flags=re.S)
    if in_layout:
        text = text.replace('"@id/', '"@+id/')
    return text


def unpack_res(aar, dest):
    """Returns (package, res dir or None, R.txt text)."""
    with zipfile.ZipFile(aar) as z:
        manifest = z.read("AndroidManifest.xml").decode()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        rtxt = z.read("R.txt").decode() if "R.txt" in z.namelist() else ""
        res = os.path.join(dest, "res")
        has_res = False
        for name in z.namelist():
            if not name.startswith("res/") or name.endswith("/"):
                continue
            has_res = True
            out = os.path.join(dest, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            data = z.read(name)
            if name.endswith(".xml"):
                data = aapt1_xml(data.decode(), "/layout" in name).encode()
            with open(out, "wb") as f:
                f.write(data)
    return package, (res if has_res else None), rtxt


def app_res():
    """The app's res, with navigation graphs moved to xml/ (aapt v1 has no navigation type)."""
    src = os.path.join(root, "src", "main", "res")
    dest = os.path.join(work, "app-res")
    shutil.copytree(src, dest)
    graphs = []
    nav = os.path.join(dest, "navigation")
    if os.path.isdir(nav):
        os.makedirs(os.path.join(dest, "xml"), exist_ok=True)
        for name in os.listdir(nav):
            shutil.move(os.path.join(nav, name), os.path.join(dest, "xml", name))
            graphs.append(name[:-4])
        os.rmdir(nav)
    return dest, graphs


def read_symbols(text):
    symbols = {}
    for line in text.splitlines():
        parts = line.split(" ", 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def write_r(package, symbols, wanted, extra=""):
    by_type = {}
    for key in wanted:
        if key in symbols:
            by_type.setdefault(key[0], []).append(key[1])
    lines = ["package %s;" % package, "", "public final class R {"]
    for rtype in sorted(by_type):
        lines.append("    public static final class %s {" % rtype)
        for name in sorted(by_type[rtype]):
            jtype, value = symbols[(rtype, name)]
            if jtype == "int[]":
                value = "{" + value.strip("{} ") + "}"
            lines.append("        public static final %s %s = %s;" % (jtype, name, value))
        lines.append("    }")
    lines.append(extra + "}")
    out = os.path.join(gen, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "w") as f:
        f.write("\n".join(lines) + "\n")


def main():
    shutil.rmtree(work, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(work)
    libraries = []
    for folder, classes in (("aars", "classes"), ("aars-test", "test-classes")):
        path = os.path.join(target, folder)
        for name in sorted(os.listdir(path)) if os.path.isdir(path) else []:
            aar = os.path.join(path, name)
            unpack_classes(aar, os.path.join(target, classes))
            if folder == "aars":
                libraries.append((name,) + unpack_res(aar, os.path.join(work, "aar", name[:-4])))
    res, graphs = app_res()
    manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
    apk = os.path.join(work, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", manifest, "-I", framework, "-J", work, "-F", apk,
               "--output-text-symbols", work, "-S", res]
    for _, _, lib_res, _ in libraries:
        if lib_res:
            command += ["-S", lib_res]
    assets = os.path.join(root, "src", "main", "assets")
    if os.path.isdir(assets):
        command += ["-A", assets]
    subprocess.run(command, check=True)
    with open(os.path.join(work, "R.txt")) as f:
        symbols = read_symbols(f.read())
    for graph in graphs:
        symbols[("navigation", graph)] = symbols[("xml", graph)]
    write_r(APP_PACKAGE, symbols, symbols.keys())
    write_r(ENGINE_PACKAGE, symbols, symbols.keys())
    # One R per library package, holding only that library's symbols, with the app's ids.
    seen = {APP_PACKAGE: set()}
    for _, package, _, rtxt in libraries:
        seen.setdefault(package, set()).update(read_symbols(rtxt).keys())
    for package, wanted in seen.items():
        if package != APP_PACKAGE and wanted:
            write_r(package, symbols, wanted)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, apk, APP_PACKAGE))


main()
