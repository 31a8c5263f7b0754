import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.core.Instances;

public class MDLrankerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String WEATHER = "src/test/resources/weather.arff"; // nominal, numeric, one missing temperature
	static final String SPARSE = "src/test/resources/sparse.arff";
	static final String TIME = "Time\\(ms\\): \\d+\n"; // the one line that differs between runs

	// Runs MDLranker.main as a user does and returns what it prints
	static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			MDLranker.main(args);
		} finally {
			System.setOut(out);
		} // finally
		return buf.toString().replace("\r", "");
	} // run

	@Test
	public void ranksAttributesByMDL() throws Exception {
		String s = run(WEATHER);
		assertTrue(s, s.startsWith("Attributes: 5\nIgnored attribute: play\nInstances: 8 (non-sparse)\n"
			+ "Attribute-values in original data: 20\n"
			+ "Numeric attributes with missing values (replaced with mean): 1\n"
			// 8 instances * log2 C(21,4) = 8 * log2 5985
			+ "Minimum encoding length of data: 100.38\n"));
		String[] top = s.split("Top 4 attributes ranked by MDL:\n")[1].split("\n");
		double last = 0;
		for (int i = 0; i < 4; i++) {
			double mdl = Double.parseDouble(top[i].split(" ")[0]);
			assertTrue(s, mdl >= last);
			last = mdl;
		} // for
		// windy TRUE: log2 C(21,10) + 1 + 3*log2 C(10,4) = 42.57; FALSE: log2 C(21,14) + 1 + 5*log2 C(14,4) = 67.66
		assertTrue(s, s.contains("110.23 @attribute windy {TRUE,FALSE}\n"));
		// A declared label that never occurs, first or last, changes no cost
		for (String outlook : new String[] {"{snowy,sunny,overcast,rainy}", "{sunny,overcast,rainy,snowy}"}) {
			File f = tmp.newFile();
			Files.write(f.toPath(), new String(Files.readAllBytes(new File(WEATHER).toPath()))
				.replace("{sunny,overcast,rainy}", outlook).getBytes());
			assertEquals(s.replaceAll(TIME, ""),
				run(f.getPath()).replace(outlook, "{sunny,overcast,rainy}").replaceAll(TIME, ""));
		} // for
	} // ranksAttributesByMDL

	@Test
	public void writesTopNAsArff() throws Exception {
		File f = tmp.newFile("out.arff");
		String s = run(WEATHER, "2", f.getPath());
		assertTrue(s, s.contains("Top 2 attributes ranked by MDL:\n105.70 @attribute temperature numeric\n"
			+ "105.70 @attribute humidity numeric\n---"));
		assertTrue(s, s.contains("Output written to " + f.getPath()));
		Instances d = new Instances(new FileReader(f));
		assertEquals(3, d.numAttributes());
		assertEquals("temperature", d.attribute(0).name());
		assertEquals("humidity", d.attribute(1).name());
		assertEquals("play", d.attribute(2).name());
		assertTrue(d.relationName(), d.relationName().endsWith(".MDLranker"));
		assertEquals(8, d.numInstances());
	} // writesTopNAsArff

	@Test
	public void writesCsv() throws Exception {
		File f = tmp.newFile("out.csv");
		run(WEATHER, f.getPath());
		List<String> rows = Files.readAllLines(f.toPath());
		assertEquals(9, rows.size());
		assertEquals("temperature,humidity,outlook,windy,play", rows.get(0));
		assertEquals("85,85,sunny,FALSE,no", rows.get(1));
		assertEquals("74.571429,70,rainy,TRUE,no", rows.get(6)); // mean of the other seven
	} // writesCsv

	@Test
	public void densityEstimation() throws Exception {
		// Scott's rule, COUNT 8 so COUNT^(1/3) = 2. temperature: MIN 64, MAX 85, SD 7.48, bins
		// rint(21*2/(3.49*7.48)) = 2; humidity: MIN 65, MAX 96, SD 11.19, bins rint(31*2/(3.49*11.19)) = 2.
		// Each keeps values 1 and 2, and with outlook 3 and windy 2 that makes 9.
		String s = run(WEATHER, "de");
		assertTrue(s, s.contains("Attribute-values after density estimation: 9\n"));
		assertTrue(s, s.contains("Top 4 attributes ranked by MDL:\n"));
	} // densityEstimation

	@Test
	public void ranksSparseData() throws Exception {
		String s = run(SPARSE);
		assertTrue(s, s.contains("Instances: 6 (sparse)\n"));
		assertTrue(s, s.contains("Top 3 attributes ranked by MDL:\n38.30 @attribute c numeric\n"));
	} // ranksSparseData

	@Test
	public void sparseDataSkipsDensityEstimation() throws Exception {
		assertEquals(run(SPARSE).replaceAll(TIME, ""), run(SPARSE, "de").replaceAll(TIME, ""));
	} // sparseDataSkipsDensityEstimation

	@Test
	public void needsInputFile() throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), "MDLranker").start();
		String s = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
		assertEquals(0, p.waitFor());
		assertEquals("Input file name must be specified", s.trim());
	} // needsInputFile
}
