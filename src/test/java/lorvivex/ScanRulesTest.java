/*
 * Calls CheckForCerts' static methods with no database: getIPAddressRange on a mixed address
 * string, and readfiletree after setting the static flags and suffix list that decide which files
 * are read.
 */
package lorvivex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules a scan rests on that need no database: address lists and ranges, and which files are read. */
class ScanRulesTest {

    @Test
    void addressListsAndRangesAreExpandedAndAMalformedRangeIsSkipped() {
        assertEquals(List.of("10.0.0.1", "10.0.0.7", "10.0.0.8", "10.0.0.9", "fe80::9", "fe80::a", "fe80::b", "host.example"),
                CheckForCerts.getIPAddressRange("10.0.0.1,10.0.0.7-9,fe80::9-b,10.0.1.x-3,host.example"));
    }

    @Test
    void storeTypeFlagsAndSingleCertificateSuffixesChooseTheFiles(@TempDir Path dir) throws Exception {
        Files.createDirectory(dir.resolve("sub"));
        for (String name : List.of("a.jks", "b.p12", "c.PFX", "d.kdb", "sub/e.crt", "f.pem", "g.txt")) {
            Files.createFile(dir.resolve(name));
        }
        // The mixed case shows the suffix match ignores case: ".PEM" picks f.pem, and the P12 flag
        // picks c.PFX. e.crt shows subfolders are walked.
        CheckForCerts.listofCerts = new String[] {".crt", ".PEM"};

        setFlags(1, 0, 1, 1);
        assertEquals(List.of("a.jks", "d.kdb", "e.crt", "f.pem"), filesChosen(dir));

        setFlags(0, 1, 0, 0);
        assertEquals(List.of("b.p12", "c.PFX"), filesChosen(dir));
    }

    private static void setFlags(int jks, int p12, int kdb, int crt) {
        CheckForCerts.iJKS = jks;
        CheckForCerts.iP12 = p12;
        CheckForCerts.iKDB = kdb;
        CheckForCerts.iCRT = crt;
    }

    private static List<String> filesChosen(Path dir) throws Exception {
        // The static list is cleared first, so the second walk does not still hold the files of
        // the first.
        CheckForCerts.listofFiles.clear();
        return CheckForCerts.readfiletree(dir.toString(), new HostInfo()).stream()
                .map(file -> Path.of(file).getFileName().toString()).sorted().collect(Collectors.toList());
    }
}
