/*
 * Copies plugin jars stored in a Confluence database's plugindata table into a local plugins
 * folder, runs a FindBugs check on each jar, and prints a PASS or FAIL line per report. main
 * checks the arguments and paths, builds the validator, then calls the steps in a fixed order:
 * load the JDBC driver, set up rootDir and pluginsDir, unpack FindBugs, write the filter, export
 * the jars, run the reports and print the summary. Later steps read rootDir and pluginsDir, which
 * only ensureDirectories sets. Jars and reports that already exist are skipped, so a rerun handles
 * only new plugins.
 */
package com.atlassian.cdc.validator

import groovy.sql.Sql
import groovy.transform.TupleConstructor
import org.apache.commons.cli.OptionBuilder

@TupleConstructor
class PluginsValidator {
    private static final String FB_VERSION = '2.0.3'
    private static final String FB_ATL_PLUGIN = 'findbugs-atlassian-plugin-0.2.jar'
    private static final String CONFIG_FILTER = 'fb-cdc-filter.xml'

    /**
     * main sets this to the WEB-INF directory, not the installation root; its jars become the
     * FindBugs auxiliary classpath.
     */
    File installation
    File dbfile
    String dbuser
    String dbpassword
    String dbdriver
    String dburl
    /**
     * main leaves rootDir and pluginsDir unset; they stay null until ensureDirectories runs.
     */
    File rootDir
    File pluginsDir

    public static void main(String... args) {
        def cli = new CliBuilder(usage: 'PluginsValidator')

        cli << OptionBuilder.withArgName( "id" ).hasArg().isRequired().withDescription("Database userid" ).create( "dbuser" )
        cli << OptionBuilder.withArgName( "password" ).hasArg().isRequired().withDescription("Database password" ).create( "dbpassword" )
        cli << OptionBuilder.withArgName( "dir" ).hasArg().isRequired().withDescription("Confluence installation directory" ).create( "installation" )
        cli << OptionBuilder.withArgName( "url" ).hasArg().isRequired().withDescription("Database JDBC url" ).create( "dburl" )
        cli << OptionBuilder.withArgName( "jarfile" ).hasArg().isRequired().withDescription("Database JDBC Driver file" ).create( "dbfile" )
        cli << OptionBuilder.withArgName( "driver" ).hasArg().isRequired().withDescription("Database JDBC Driver class" ).create( "dbdriver" )    

        def options = cli.parse(args)
        // parse returns null when a required option is missing or the arguments cannot be parsed.
        if ( !options ) {
            System.exit(1)
        }

        File driverFile = new File(options.'dbfile')
        if ( ! (driverFile.isFile() && driverFile.canRead()) ) {
            println "Unable to read the JDBC driver file '${driverFile.absolutePath}', exiting"
            System.exit(1)
        }

        File installationDir = new File(options.'installation')
        if ( !(installationDir.isDirectory() && installationDir.canRead()) ) {
            println "Unable to read the Confluence installation directory '${installationDir.absolutePath}', exiting"
            System.exit(1)
        }

        File webDir = new File(installationDir, "confluence/WEB-INF")
        if ( !(webDir.isDirectory() && webDir.canRead()) ) {
            println "Unable to read the Confluence WEB-INF directory '${webDir.absolutePath}', exiting"
            System.exit(1)
        }

        PluginsValidator validator = new PluginsValidator(
            'installation': webDir,
            'dbuser': options.'dbuser',
            'dbpassword': options.'dbpassword',
            'dbdriver': options.'dbdriver',
            'dbfile': driverFile,
            'dburl': options.'dburl'
        )

        // The order matters: the driver must be loaded before extractPlugins opens a connection,
        // and ensureDirectories must run before any step that uses rootDir or pluginsDir.
        validator.loadDriver()
        validator.ensureDirectories()
        validator.ensureFindbugs()
        validator.ensureConfig()
        validator.extractPlugins()
        validator.generateReports()
        validator.generateSummary()
    }

    private void ensureFindbugs() {
        File fbdir = new File(rootDir, "findbugs-${FB_VERSION}")
        // An existing FindBugs directory counts as installed, so the bundled zip is unpacked only
        // on the first run.
        if ( ! fbdir.exists() ) {
            String zipFname = "findbugs-${FB_VERSION}.zip"
            new File(rootDir, zipFname).withOutputStream { OutputStream ostr ->
                this.class.classLoader.getResourceAsStream(zipFname).withStream { InputStream istr ->
                    ostr << istr
                }
            }

            def ant = new AntBuilder()
            // These paths are relative to the process working directory, which matches rootDir
            // because rootDir is '.'.
            ant.unzip(src: zipFname, dest: ".")
            ant.delete(file: zipFname)

            // Copies the bundled detector jar into FindBugs' plugin folder, so the analysis can
            // use its detectors.
            new File(rootDir, "findbugs-${FB_VERSION}/plugin/${FB_ATL_PLUGIN}").withOutputStream { ostr ->
                this.class.classLoader.getResourceAsStream(FB_ATL_PLUGIN).withStream { istr ->
                    ostr << istr
                }
            }
        }
    }

    private void ensureConfig() {
        // The filter is rewritten on every run, unlike the FindBugs install.
        new File(rootDir, CONFIG_FILTER).withOutputStream { OutputStream ostr ->
            this.class.classLoader.getResourceAsStream(CONFIG_FILTER).withStream { InputStream istr ->
                ostr << istr
            }
        }
    }

    private void extractPlugins() {
        // Sql.newInstance looks up dbdriver by name, which works only after loadDriver has added
        // the jar.
        Sql sql = Sql.newInstance(dburl, dbuser, dbpassword, dbdriver)

        sql.eachRow('select pluginkey, filename, data from plugindata') { row ->
            File exportFile = new File(pluginsDir, "${row.'pluginkey'}--${row.'filename'}")
            if ( ! exportFile.exists() ) {
                println "Exporting ${row.'pluginkey'}\n\tto ${exportFile}"
                exportFile.withOutputStream { OutputStream ostr ->
                    try {
                        // Read the column as a Blob first; fall back to the plain value
                        def blobStr = row[2].getBinaryStream()
                        println "Using Oracle approach"
                        // If the column value has no getBinaryStream, the MissingMethodException
                        // comes before anything is written, so the fallback writes into an empty
                        // stream. readNBytes reads until the whole blob is in or the stream ends.
                        int blobSize = row[2].length()
                        byte[] blobBytes = new byte[blobSize]
                        int bytesRead = blobStr.readNBytes(blobBytes, 0, blobSize)
                        assert bytesRead == blobSize
                        ostr.write(blobBytes)
                        blobStr.close()
                    } catch ( MissingMethodException mme ) {
                        println "fall back"
                        // The fallback writes the data column value directly.
                        ostr.write(row.data)
                    } 
                }
            }
        }
        sql.close()
    }

    /**
     * Runs the FindBugs Ant task on one jar and writes a plain-text report to outputFile. Only
     * findings the filter file lets through are reported.
     */
    private void process(File jarFile, File outputFile) {
        def ant = new AntBuilder()
        ant.sequential {
            taskdef(name: 'findbugs', classname: 'edu.umd.cs.findbugs.anttask.FindBugsTask', 
                classpath: "findbugs-${FB_VERSION}/lib/findbugs-ant.jar")

            findbugs(home: "findbugs-${FB_VERSION}", output: "text", debug: "false", 
                effort: "min", quietErrors: "true", reportLevel: "low", outputFile: outputFile.absolutePath, 
                visitors: "FindNonSerializableUsageWithCache", includeFilter: CONFIG_FILTER) {

                    auxClasspath {
                        fileset(dir: installation.absolutePath) {
                            include(name: "**/*.jar")
                        }
                    }
                    'class'(location: jarFile.absolutePath)

                }
        }
    }

    private void generateReports() {
        // The regex must match the whole name, and the dot is unescaped, so "a.jar" matches but
        // "a.jar.report" does not.
        pluginsDir.eachFileMatch(~'^.*.jar') { File f ->
            File rptFile = new File("${f.absolutePath}.report")
            // A report that already exists is not regenerated, so removing it forces that jar to
            // be checked again.
            if ( ! rptFile.exists() ) {
                println "Validating: ${f}"
                process(f, rptFile)
            }
        }
    }

    private void ensureDirectories() {
        // 1) Use the current directory as root
        this.rootDir = new File('.')
        if ( ! rootDir.canWrite() ) {
            println "Unable to write to the current directory, exiting"
            System.exit(1)
        }

        // 2) Create plugins
        this.pluginsDir = new File(rootDir, "plugins")
        // An existing entry named plugins is reused only if it is a writable directory.
        if ( pluginsDir.exists() ) {
            if ( ! (this.pluginsDir.directory && this.pluginsDir.canWrite() ) ) {
                println "'${pluginsDir}' is either not a directory or writable, exiting"
                System.exit(1)
            }
        } else {
            if ( ! this.pluginsDir.mkdir() ) {
                println "Unable to create '${pluginsDir}', exiting"
                System.exit(1)
            }
        }
    }

    private void generateSummary() {
        println "\nSummary:"
        println "========"
        pluginsDir.eachFileMatch(~'^.*.jar.report') { File rpt ->
            if ( rpt.size() == 0 ) {
                println "PASS: ${rpt}"
            } else {
                println "FAIL: ${rpt}"
            }
        }
    }

    private void loadDriver() {
        // Adds the driver jar to this class's loader so that Class.forName below and the Sql
        // connection can find the driver class.
        this.class.classLoader.addURL(new URL("file://${dbfile.absolutePath}"))
        try { Class.forName(dbdriver) }
        catch ( java.lang.ClassNotFoundException cnfe ) {
            println "Unable to load '${dbdriver}' from '${dbfile.absolutePath}', exiting"
            System.exit(1)
        } 
    }
}
