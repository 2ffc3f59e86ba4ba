/*
 * End-to-end tests that compile tiny Java classes into jars, store those jars as rows of an H2
 * plugindata table, then run the start script as a separate process and check its exit code, its
 * combined output and the files it writes under plugins. pluginJar builds each jar, store writes
 * the rows with a chosen column type, and run returns the exit code and output as a pair. Each
 * test works in its own temporary folder, so the database at dir/db and the exported plugins
 * belong to that test only.
 */
package com.atlassian.cdc.validator

import groovy.sql.Sql
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import javax.tools.ToolProvider

/**
 * Runs the program from its start script in a temporary working directory, against an H2 database
 * whose plugindata rows hold plug-in jars built here from short sources.
 */
class PluginsValidatorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    /** A jar whose class p.name hands a cache what puts says, with padding random bytes beside it. */
    byte[] pluginJar(String name, String puts, int padding = 0) {
        // src holds the source and the finished jar, while classes is the jar's base directory, so
        // padding.bin is packed into the jar beside the class.
        File src = tmp.newFolder(), classes = tmp.newFolder(), jar = new File(src, 'plugin.jar')
        // Random bytes barely compress, so the jar grows by roughly padding bytes; a padding of 0
        // gives an empty file.
        new File(classes, 'padding.bin').bytes = new byte[padding].tap { new Random().nextBytes(it) }
        new File(src, "${name}.java").text = "package p; interface Cache { void put(Object key, Object value); }\n" +
            "public class $name { void f(Cache c) { $puts } }"
        // The assert fails the test whenever the compiler returns a nonzero status.
        assert ToolProvider.systemJavaCompiler.run(null, null, null, '--release', '8', '-d', classes.path, "$src/${name}.java") == 0
        new AntBuilder().jar(destfile: jar, basedir: classes)
        jar.bytes
    }

    /**
     * The value stored here is a Thread, which the report is expected to flag as 'puts Thread into
     * a cache'.
     */
    byte[] failing(int padding = 0) { pluginJar('Fail', 'c.put("k", new Thread());', padding) }

    byte[] passing() { pluginJar('Pass', 'c.put("k", "v"); c.put("n", Integer.valueOf(1));') }

    /** Adds a plugindata row per entry, keyed by the map's key, with the data column of the given type. */
    void store(File dir, String type, Map<String, byte[]> jars) {
        Sql sql = Sql.newInstance("jdbc:h2:$dir/db", 'sa', 'sa', 'org.h2.Driver')
        // "if not exists" lets the rerun test call store twice on one database, so the second call
        // only adds rows.
        sql.execute("create table if not exists plugindata (pluginkey varchar(255), filename varchar(255), data $type)".toString())
        // The filename is the key plus .jar, and the tests expect the export at
        // plugins/key--key.jar, for example plugins/fail--fail.jar.
        jars.each { key, data -> sql.execute('insert into plugindata values (?, ?, ?)', [key, "${key}.jar".toString(), data]) }
        sql.close()
    }

    /** Runs the start script in dir with the working options, changed by opts (null leaves one out). */
    List run(Map opts = [:], File dir) {
        // opts is added last, so its entries replace these defaults.
        Map args = [dbuser: 'sa', dbpassword: 'sa', dbdriver: 'org.h2.Driver', dbfile: new File('target/h2.jar').absolutePath,
                    installation: new File('stubs/installation').absolutePath, dburl: "jdbc:h2:$dir/db"] + opts
        // Options with a null value are dropped, and each remaining one becomes a flag and value
        // pair, so [dbuser: 'sa'] gives '-dbuser', 'sa'.
        List cmd = ['sh', new File('plugins-validator').absolutePath] + args.findAll { it.value != null }.collectMany { ["-$it.key", it.value] }
        // The spread toString turns GStrings into Strings, and stderr is merged into stdout so
        // error messages appear in out.
        Process p = new ProcessBuilder(cmd*.toString()).directory(dir).redirectErrorStream(true).start()
        // The output is read to the end before waitFor, so the child cannot block on a full pipe.
        String out = p.inputStream.text
        [p.waitFor(), out]
    }

    @Test
    void exportsChecksAndSummarisesEachPlugin() {
        File dir = tmp.newFolder()
        // Larger than H2 returns from one read of a blob stream
        byte[] fail = failing(300000)
        store(dir, 'blob', [fail: fail, pass: passing()])
        def (code, out) = run(dir)
        assert code == 0
        assert out.contains('Using Oracle approach')
        assert new File(dir, 'plugins/fail--fail.jar').bytes == fail
        assert new File(dir, 'plugins/fail--fail.jar.report').text.contains('puts Thread into a cache')
        assert out.contains('FAIL: ./plugins/fail--fail.jar.report')
        assert out.contains('PASS: ./plugins/pass--pass.jar.report')
    }

    @Test
    void exportsDataStoredAsPlainBytes() {
        File dir = tmp.newFolder()
        byte[] pass = passing()
        store(dir, 'varbinary', [pass: pass])
        def (code, out) = run(dir)
        assert code == 0
        assert out.contains('fall back')
        assert new File(dir, 'plugins/pass--pass.jar').bytes == pass
    }

    @Test
    void rerunHandlesOnlyNewPlugins() {
        File dir = tmp.newFolder()
        store(dir, 'blob', [pass: passing()])
        assert run(dir)[0] == 0
        store(dir, 'blob', [fail: failing()])
        def (code, out) = run(dir)
        assert code == 0
        // This second run uses the same dir as the first, which already holds the exported pass
        // jar and its report.
        assert !out.contains('Expanding')
        assert !out.contains('Exporting pass') && !out.contains('Validating: ./plugins/pass--pass.jar')
        assert out.contains('Exporting fail') && out.contains('Validating: ./plugins/fail--fail.jar')
        // The summary still covers both plugins, even though only fail was exported and validated
        // in this run.
        assert out.contains('PASS: ./plugins/pass--pass.jar.report') && out.contains('FAIL: ./plugins/fail--fail.jar.report')
    }

    @Test
    void exitsWithAMessageOnBadInput() {
        File dir = tmp.newFolder()
        [[[dbuser: null], 'Missing required option: dbuser'],
         [[dbfile: "$dir/none.jar"], 'Unable to read the JDBC driver file'],
         [[installation: dir.path], 'Unable to read the Confluence WEB-INF directory'],
         [[dbdriver: 'org.example.Driver'], "Unable to load 'org.example.Driver'"]].each { opts, message ->
            def (code, out) = run(opts, dir)
            assert code == 1 && out.contains(message)
        }
        // A plain file named plugins stands where the output directory should be.
        new File(dir, 'plugins').text = ''
        def (code, out) = run(dir)
        assert code == 1 && out.contains("'./plugins' is either not a directory or writable")
    }
}
