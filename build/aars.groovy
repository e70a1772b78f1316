// Run by gmavenplus in the initialize phase. Maven puts no AAR on a class path and has no Android
// resource step, so this does the part of an Android build that the library's code and tests need:
// each AAR's classes.jar stands in for the AAR on the compile and test class paths, and one run of
// Debian's aapt compiles the library's res with the res of every AAR into the R classes of each
// package and the resource package that Robolectric loads (src/test/resources test_config).
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def resDirs = [new File(project.basedir, 'src/main/res')]
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { aar ->
    def dir = new File(target, "aars/${aar.groupId}.${aar.artifactId}-${aar.version}")
    def done = new File(dir, '.done')
    if (!done.exists()) {
        new ZipFile(aar.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory && (it.name in ['classes.jar', 'AndroidManifest.xml'] || it.name.startsWith('res/')) }.each { entry ->
                def file = new File(dir, entry.name)
                file.parentFile.mkdirs()
                file.bytes = zip.getInputStream(entry).bytes
            }
        }
        // aapt refuses <id name="x"/> in values files, and its framework (API 29) lacks android:lStar: a
        // local attribute named android_lStar keeps androidx.core's field ColorStateListItem_android_lStar.
        dir.mkdirs()
        dir.eachFileRecurse { file ->
            if (file.parentFile.name.startsWith('values') && file.name.endsWith('.xml')) {
                file.text = file.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
                    .replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            }
        }
        done.text = ''
    }
    def classes = new File(dir, 'classes.jar')
    if (classes.exists()) {
        aar.file = classes
        aar.artifactHandler = new DefaultArtifactHandler('aar').tap { addedToClasspath = true }
    }
    if (new File(dir, 'res').list()) {
        resDirs << new File(dir, 'res')
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
               '-M', new File(project.basedir, 'src/main/AndroidManifest.xml').path,
               '-I', project.properties['android.framework.res'],
               '-J', rDir.path, '-F', new File(target, 'resources.ap_').path]
resDirs.each { command += ['-S', it.path] }
if (packages) {
    command += ['--extra-packages', packages.unique().join(':')]
}
def process = command.execute()
def errors = new StringBuilder()
process.consumeProcessErrorStream(errors)
process.inputStream.text
if (process.waitFor() != 0) {
    throw new IllegalStateException("aapt failed: $errors")
}
project.addCompileSourceRoot(rDir.path)
