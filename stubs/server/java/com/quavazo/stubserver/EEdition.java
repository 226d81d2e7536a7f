// Stand-in for the e-edition's page PDFs (FullSection/ on the MyNews server): a one-page PDF of the page the page id names, the same page the page image shows.
package com.quavazo.stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

final class EEdition
{
	private EEdition()
	{
	}

	/** FullSection/?page=<page id>&pub=<publication id>: the page as a PDF, its page image (96 dpi) drawn over the whole page; null for an unknown page. */
	static StubServer.Response fullSection(JSONObject publisher, StubServer.Request request) throws JSONException, IOException
	{
		StubServer.Png image = StubServer.page(publisher, request.param("page", ""), 1);
		if (image == null)
		{
			return null;
		}
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflated = new DeflaterOutputStream(pixels))
		{
			deflated.write(image._rgb);
		}
		// The page in points (72 per inch) from the image's 96 dpi
		long width = Math.round(image._width * 0.75);
		long height = Math.round(image._height * 0.75);
		String content = "q " + width + " 0 0 " + height + " 0 0 cm /Page Do Q\n";

		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<>();
		write(pdf, "%PDF-1.4\n");
		object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
		object(pdf, offsets, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
		object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] /Resources << /XObject << /Page 5 0 R >> >> /Contents 4 0 R >>");
		object(pdf, offsets, "<< /Length " + content.length() + " >>\nstream\n" + content + "endstream");
		offsets.add(pdf.size());
		write(pdf, "5 0 obj\n<< /Type /XObject /Subtype /Image /Width " + image._width + " /Height " + image._height
			+ " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + pixels.size() + " >>\nstream\n");
		pixels.writeTo(pdf);
		write(pdf, "\nendstream\nendobj\n");

		int xref = pdf.size();
		StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
		for (int offset : offsets)
		{
			table.append(String.format("%010d 00000 n \n", offset));
		}
		write(pdf, table + "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
		return new StubServer.Response(200, "application/pdf", pdf.toByteArray());
	}

	private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) throws IOException
	{
		offsets.add(pdf.size());
		write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
	}

	private static void write(ByteArrayOutputStream out, String text) throws IOException
	{
		out.write(text.getBytes(StandardCharsets.US_ASCII));
	}
}
