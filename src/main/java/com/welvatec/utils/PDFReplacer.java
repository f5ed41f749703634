package com.welvatec.utils;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PDFReplacer {
  public static void main(final String[] args) {
    int length = args.length;
    // Paths come first and the rest are text/replacement pairs, so at least one pair is needed and
    // the count must be even; 4 arguments give one pair.
    if (length < 4 || length % 2 != 0) {
      System.out.println("Arguments: /source/file /destination/file <text replacement>...");
      System.exit(1);
    }

    Map<String, String> replacements = new HashMap<>();

    {
      // Java evaluates the two args[i++] left to right, so each key takes the earlier argument. A
      // repeated key keeps its last value.
      int i = 2;
      while (i < length) replacements.put(args[i++], args[i++]);
    }

    replaceTextInPDF(args[0], args[1], replacements);

    showAcroFields(args[0]);

    // The fields are filled in the destination, so the text replaced there stays.
    replaceAcroFieldsByName(args[1], args[1], replacements);
  }

  public static void replaceTextInPDF(
      final String sourceFile, final String destinationFile, final Map<String, String> replacements) {
    try {
      // Only page 1 is changed, and only when its contents are a single stream.
      PdfReader reader = new PdfReader(sourceFile);

      // Retrieve the dictionary of page 1.
      PdfDictionary dict = reader.getPageN(1);

      // Retrieve page content.
      PdfObject object = dict.getDirectObject(PdfName.CONTENTS);

      // Replace the bytes in the page with our bytes if it's a stream.
      if (object instanceof PRStream) replaceInPRStream((PRStream) object, replacements);

      // This is required to make sure our changes are written to the stream.
      new PdfStamper(reader, new FileOutputStream(destinationFile)).close();

      reader.close();
    } catch (IOException | DocumentException e) {
      e.printStackTrace();
      // The caller, and the command's exit status, see the failure.
      throw new RuntimeException(e);
    }
  }

  /** ISO-8859-1 maps each byte to one character and back, so untouched bytes stay as they are. */
  private static void replaceInPRStream(PRStream stream, Map<String, String> replacements) {
    String data = null;

    try {
      // From PRStream, you can get the uncompressed bytes of the page.
      data = new String(PdfReader.getStreamBytes(stream), StandardCharsets.ISO_8859_1);

      // Replacements run in HashMap order, so text produced by one pair may be replaced again by a
      // later pair.
      for (Map.Entry<String, String> replacement : replacements.entrySet())
        data = data.replace(replacement.getKey(), replacement.getValue());

      stream.setData(data.getBytes(StandardCharsets.ISO_8859_1));
    } catch (IOException e) {
      e.printStackTrace();
      // The page is not written unchanged as if the text were replaced.
      throw new RuntimeException(e);
    }
  }

  public static void showAcroFields(final String sourceFile) {
    try {
      // Output is discarded; the stamper is only needed to read the fields.
      PdfStamper pdfStamper =
          new PdfStamper(
              new PdfReader(sourceFile),
              new OutputStream() {
                @Override
                public void write(int b) throws IOException {}
              });
      AcroFields fields = pdfStamper.getAcroFields();
      for (Map.Entry<String, AcroFields.Item> field : fields.getFields().entrySet())
        System.out.println(field.getKey() + ": " + fields.getField(field.getKey()));
      pdfStamper.getReader().close();
    } catch (IOException | DocumentException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  public static void replaceAcroFieldsByName(
      final String sourceFile,
      final String destinationFile,
      final Map<String, String> replacements) {
    try {
      // The reader holds the source in memory, so the source may be the destination itself.
      PdfStamper pdfStamper =
          new PdfStamper(
              new PdfReader(new FileInputStream(sourceFile)),
              new FileOutputStream(destinationFile));
      AcroFields fields = pdfStamper.getAcroFields();
      for (Map.Entry<String, AcroFields.Item> field : fields.getFields().entrySet()) {
        String key = field.getKey();
        // Keys that name no form field are ignored.
        if (replacements.containsKey(key)) fields.setField(key, replacements.get(key));
      }
      pdfStamper.close();
    } catch (IOException | DocumentException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }
}
