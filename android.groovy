// Runs in Maven's initialize phase (gmavenplus): puts the AARs' classes on the class paths,
// copies src/main/java less the files kept out of the build, and runs aapt 1 for R and the
// resource apk that Robolectric loads.
import groovy.xml.XmlSlurper
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.commons.ClassRemapper
import org.objectweb.asm.commons.SimpleRemapper

def prop = { String k -> session.userProperties.getProperty(k) ?: project.properties.getProperty(k) }
def target = new File(project.build.directory)
def base = project.basedir

// The sources, less the excluded files
def excluded = (prop('excluded.sources') ?: '').split(',')*.trim().findAll { it }
def srcIn = new File(base, 'src/main/java')
def srcOut = new File(target, 'src-main')
srcOut.deleteDir()
srcIn.eachFileRecurse { f ->
    if (!f.isFile()) return
    def rel = srcIn.toPath().relativize(f.toPath()).toString()
    if (excluded.any { rel == it || rel.endsWith('/' + it) || (it.endsWith('/') && rel.startsWith(it)) }) return
    def out = new File(srcOut, rel)
    out.parentFile.mkdirs()
    Files.copy(f.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
}

// The support classes that slidinguppanel 3.4.0 names, under their androidx names
def supportToAndroidx = new SimpleRemapper([
        'android/support/v4/view/ViewCompat'           : 'androidx/core/view/ViewCompat',
        'android/support/v4/view/MotionEventCompat'    : 'androidx/core/view/MotionEventCompat',
        'android/support/v4/view/VelocityTrackerCompat': 'androidx/core/view/VelocityTrackerCompat',
        'android/support/v4/widget/ScrollerCompat'     : 'androidx/core/widget/ScrollerCompat',
        'android/support/v7/widget/RecyclerView'       : 'androidx/recyclerview/widget/RecyclerView',
])

def unpack = { File aar, File dir ->
    def zip = new ZipFile(aar)
    zip.entries().each { ZipEntry e ->
        def out = new File(dir, e.name)
        if (e.isDirectory()) { out.mkdirs(); return }
        out.parentFile.mkdirs()
        zip.getInputStream(e).withCloseable { ins -> Files.copy(ins, out.toPath(), StandardCopyOption.REPLACE_EXISTING) }
    }
    zip.close()
    // aapt 1 reads what aapt2 writes in three forms only after these rewrites
    def res = new File(dir, 'res')
    if (res.isDirectory()) res.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        def text = f.getText('UTF-8')
        def was = text
        if (f.parentFile.name.startsWith('values')) {
            text = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            text = text.replaceAll(/(<attr name="android:[^"]+")\s+format="[^"]*"/, '$1')
            text = text.replaceAll(/<attr format="[^"]*"\s+(name="android:[^"]+")/, '<attr $1')
        } else {
            text = text.replace('"@id/', '"@+id/')
        }
        if (text != was) f.setText(text, 'UTF-8')
    }
}

def remapJar = { File jar ->
    def tmp = new File(jar.path + '.tmp')
    def zip = new ZipFile(jar)
    new ZipOutputStream(new FileOutputStream(tmp)).withCloseable { zos ->
        zip.entries().each { ZipEntry e ->
            zos.putNextEntry(new ZipEntry(e.name))
            byte[] bytes = zip.getInputStream(e).bytes
            if (e.name.endsWith('.class')) {
                def cw = new ClassWriter(0)
                new ClassReader(bytes).accept(new ClassRemapper(cw, supportToAndroidx), 0)
                bytes = cw.toByteArray()
            }
            zos.write(bytes)
            zos.closeEntry()
        }
    }
    zip.close()
    Files.move(tmp.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING)
}

def resDirs = []
def packages = []
project.artifacts.each { a ->
    if (a.type != 'aar' && !a.file.name.endsWith('.aar')) return
    def dir = new File(target, "aar/${a.groupId}/${a.artifactId}")
    def done = new File(dir, '.unpacked')
    if (!done.exists() || done.text != a.file.path) {
        dir.deleteDir()
        unpack(a.file, dir)
        def classes = new File(dir, 'classes.jar')
        if (a.groupId == 'com.sothree.slidinguppanel' && classes.exists()) remapJar(classes)
        done.text = a.file.path
    }
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) {
        resDirs << res
        def pkg = new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
        if (pkg && !packages.contains(pkg)) packages << pkg
    }
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) return
    def handler = new DefaultArtifactHandler('jar')
    handler.addedToClasspath = true
    a.artifactHandler = handler
    a.file = classes
}

// aapt 1: R for the app and each library, and the resource apk
def rDir = new File(target, 'generated-sources/r')
rDir.deleteDir()
rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', prop('framework.res'),
           '-J', rDir.path, '-F', new File(target, 'resources.ap_').path]
def appRes = new File(base, 'src/main/res')
if (appRes.isDirectory()) cmd += ['-S', appRes.path]
resDirs.each { cmd += ['-S', it.path] }
def assets = new File(base, 'src/main/assets')
if (assets.isDirectory()) cmd += ['-A', assets.path]
if (packages) cmd += ['--extra-packages', packages.join(':')]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessOutput(System.out, err)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + err)
project.addCompileSourceRoot(rDir.path)

def stubs = new File(base, 'stubs')
if (stubs.isDirectory()) project.addTestCompileSourceRoot(stubs.path)
