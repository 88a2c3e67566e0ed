"""Unpacks the aar files listed in TARGET/aars.txt (resolution order): classes.jar and libs/*.jar into
TARGET/classes, the whole aar into TARGET/aars/NAME/; TARGET/aars/order.txt lists the folders in order."""
import io, os, re, sys, zipfile

target = sys.argv[1]
aars = [p for p in open(os.path.join(target, "aars.txt")).read().strip().split(os.pathsep) if p]
classes = os.path.join(target, "classes")
done = os.path.join(target, "aars", "unpacked.txt")
if os.path.exists(done) and open(done).read() == os.pathsep.join(aars):
    sys.exit(0)  # unpacked already
order = []
for aar in aars:
    name = os.path.basename(aar)[:-len(".aar")]
    folder = os.path.join(target, "aars", name)
    order.append(folder)
    with zipfile.ZipFile(aar) as z:
        z.extractall(folder)
        for entry in z.namelist():
            if entry == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", entry):
                with zipfile.ZipFile(io.BytesIO(z.read(entry))) as jar:
                    for member in jar.namelist():
                        # Kotlin module files list the top-level functions; one that lists none is
                        # left out (newer Kotlin writes it in a form that 1.7 misreads)
                        if (not member.startswith("META-INF/") or member.startswith("META-INF/services/")
                                or member.endswith(".kotlin_module") and jar.getinfo(member).file_size > 24):
                            jar.extract(member, classes)
    # aapt v1 rejects a format on android: attributes inside declare-styleable
    values = os.path.join(folder, "res", "values", "values.xml")
    if os.path.exists(values):
        text = open(values, encoding="utf-8").read()
        fixed = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
        if fixed != text:
            open(values, "w", encoding="utf-8").write(fixed)
with open(os.path.join(target, "aars", "order.txt"), "w") as f:
    f.write("\n".join(order) + "\n")
with open(done, "w") as f:
    f.write(os.pathsep.join(aars))
