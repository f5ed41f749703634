/*
 * Exercises PDFReplacer.main end to end: each test builds a one-page source PDF in a temporary
 * folder with a paragraph and two filled text fields, calls main with the source path, the output
 * path and then alternating key/value arguments, and reads the result back with PdfReader. The
 * tests expect keys to match either form field names or page text.
 */
package com.welvatec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.TextField;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PDFReplacerTest {
  /**
   * JUnit gives each test a fresh directory, so newFile("in.pdf") never clashes with a file left
   * by another test.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /** Writes a source PDF with the text and the fields name and city; returns it and out.pdf. */
  private String[] paths(final String text) throws Exception {
    String source = folder.newFile("in.pdf").getPath();
    Document document = new Document();
    PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(source));
    document.open();
    document.add(new Paragraph(text));
    String[][] fields = {{"name", "old name"}, {"city", "Paris"}};
    for (int i = 0; i < fields.length; i++) {
      TextField field =
          new TextField(writer, new Rectangle(36, 600 - 50 * i, 236, 620 - 50 * i), fields[i][0]);
      field.setText(fields[i][1]);
      writer.addAnnotation(field.getTextField());
    }
    document.close();
    // Only a path is built for out.pdf; the file itself is left for main to write.
    return new String[] {source, folder.getRoot() + "/out.pdf"};
  }

  private static String field(final String file, final String name) throws Exception {
    return new PdfReader(file).getAcroFields().getField(name);
  }

  private static String pageText(final String file) throws Exception {
    return PdfTextExtractor.getTextFromPage(new PdfReader(file), 1);
  }

  @Test
  public void listsTheSourceFields() throws Exception {
    String[] paths = paths("Dear CUSTOMER");
    // The real stream is kept so the finally block restores it even if main throws, otherwise
    // later tests would print into the buffer.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush pushes each println into the buffer before it is read below.
    System.setOut(new PrintStream(printed, true));
    try {
      PDFReplacer.main(new String[] {paths[0], paths[1], "name", "New Name"});
    } finally {
      System.setOut(out);
    }
    assertTrue(printed.toString().contains("name: old name"));
    assertTrue(printed.toString().contains("city: Paris"));
  }

  @Test
  public void fillsTheNamedFieldsOnly() throws Exception {
    String[] paths = paths("Dear CUSTOMER");
    // The test expects the key nofield, which matches no field, to be skipped without error while
    // city keeps its value.
    PDFReplacer.main(new String[] {paths[0], paths[1], "name", "New Name", "nofield", "x"});
    assertEquals("New Name", field(paths[1], "name"));
    assertEquals("Paris", field(paths[1], "city"));
  }

  @Test
  public void replacesPageTextAndFillsFieldsInOneRun() throws Exception {
    String[] paths = paths("Café para CUSTOMER, pedido ORDERNO está listo.");
    PDFReplacer.main(
        new String[] {paths[0], paths[1], "CUSTOMER", "Müller", "ORDERNO", "42", "name", "Ann"});
    // Accented text on both sides checks that non-ASCII characters survive the replacement.
    assertEquals("Café para Müller, pedido 42 está listo.", pageText(paths[1]));
    assertEquals("Ann", field(paths[1], "name"));
  }

  @Test
  public void aKeyGivenTwiceKeepsItsLastValue() throws Exception {
    String[] paths = paths("Dear CUSTOMER");
    // The test expects the later pair for a repeated key to win.
    PDFReplacer.main(new String[] {paths[0], paths[1], "CUSTOMER", "Ann", "CUSTOMER", "Bob"});
    assertEquals("Dear Bob", pageText(paths[1]));
  }
}
