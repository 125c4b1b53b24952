package com.ralnotra;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class fontgen {
	private static final class SourceGlyph {
		final BufferedImage img;
		final int cellw;
		final int cellh;
		/* Rows from the top of the cell down to the baseline, kept per
		   glyph. */
		final int ascent;

		SourceGlyph(BufferedImage img, int cellw, int cellh, int ascent) {
			this.img = img;
			this.cellw = cellw;
			this.cellh = cellh;
			this.ascent = ascent;
		}
	}

	private final Map<Integer, SourceGlyph> glyphs = new TreeMap<>();

	public void addglyph(int cp, BufferedImage img, int cellw, int cellh, int ascent) {
		// The first registration of a codepoint wins; later calls for the same codepoint are
		// ignored.
		glyphs.putIfAbsent(cp, new SourceGlyph(img, cellw, cellh, ascent));
	}

	/* Render every registered codepoint into a TrueType file. Each lit
	   pixel (alpha >= 128) becomes a filled square contour. */
	public void save(Path file, int upem, int pixelcell) throws IOException {
		/* Integer TrueType units per source pixel. */
		int ps = Math.max(1, upem / pixelcell);
		/* List index is the glyph id; index 0 is .notdef. */
		List<CompiledGlyph> compiled = new ArrayList<>();
		compiled.add(buildnotdef(upem, pixelcell, pixelcell - pixelcell / 8));

		// Glyph ids are handed out in ascending codepoint order, so consecutive codepoints get
		// consecutive ids, and buildcmap can express them with idDelta alone.
		List<Integer> cps = new ArrayList<>(glyphs.keySet());
		Collections.sort(cps);
		Map<Integer, Integer> cptoglyph = new HashMap<>();
		for (int cp : cps) {
			// The new glyph's id is the list size taken before it is added.
			cptoglyph.put(cp, compiled.size());
			compiled.add(compile(glyphs.get(cp), upem, pixelcell, ps));
		}

		int numglyphs = compiled.size();
		/* Font-wide metrics are derived from the compiled glyphs. */
		int gxmin = Integer.MAX_VALUE;
		int gymin = Integer.MAX_VALUE;
		int gxmax = Integer.MIN_VALUE;
		int gymax = Integer.MIN_VALUE;
		int advmax = 0;
		int maxpoints = 0;
		int maxcontours = 0;
		int fontascender = 0;
		int fontdescender = 0;
		/* hmtx carries a full advance/lsb pair for every glyph
		   (numberOfHMetrics == numGlyphs). */
		int[] advance = new int[numglyphs];
		short[] lsb = new short[numglyphs];
		for (int i = 0; i < numglyphs; i++) {
			CompiledGlyph g = compiled.get(i);
			advance[i] = g.advance;
			lsb[i] = (short) g.lsb;
			// Blank glyphs have no outline, so they do not widen the font bounding box or the maxp
			// point and contour limits.
			if (g.ncontours > 0) {
				if (g.xmin < gxmin) gxmin = g.xmin;
				if (g.ymin < gymin) gymin = g.ymin;
				if (g.xmax > gxmax) gxmax = g.xmax;
				if (g.ymax > gymax) gymax = g.ymax;
				if (g.ncontours > maxcontours) maxcontours = g.ncontours;
				if (g.npoints > maxpoints) maxpoints = g.npoints;
			}
			if (g.ascentf > fontascender) fontascender = g.ascentf;
			// Descents are zero or negative, so the font descender is the minimum.
			if (g.descentf < fontdescender) fontdescender = g.descentf;
			if (g.advance > advmax) advmax = g.advance;
		}
		if (gxmin == Integer.MAX_VALUE) {
			gxmin = 0;
			gymin = 0;
			gxmax = upem;
			gymax = upem;
		}
		/* Fall back to cell-based ascent and descent when no glyph
		   supplied them. */
		if (fontascender == 0) fontascender = (pixelcell - pixelcell / 8) * ps;
		if (fontdescender == 0) fontdescender = -(pixelcell / 8) * ps;

		byte[] head = buildhead(upem, gxmin, gymin, gxmax, gymax);
		byte[] hhea = buildhhea(fontascender, fontdescender, advmax, numglyphs);
		byte[] maxp = buildmaxp(numglyphs, maxpoints, maxcontours);
		byte[] os2 = buildos2(upem, fontascender, fontdescender);
		byte[] name = buildname();
		byte[] post = buildpost();
		byte[] cmap = buildcmap(cptoglyph);
		byte[] hmtx = buildhmtx(advance, lsb);

		ByteArrayOutputStream gbos = new ByteArrayOutputStream();
		DataOut gdo = new DataOut(gbos);
		int[] offsets = new int[numglyphs + 1];
		for (int i = 0; i < numglyphs; i++) {
			offsets[i] = gbos.size();
			compiled.get(i).write(gdo);
			/* loca format 1 (long offsets); glyphs are zero-padded to
			   4-byte alignment. */
			while (gbos.size() % 4 != 0) gbos.write(0);
		}
		// The extra final offset marks the end of the last glyph, so each glyph's length is
		// offsets[i+1] - offsets[i].
		offsets[numglyphs] = gbos.size();
		byte[] glyf = gbos.toByteArray();
		byte[] loca = buildloca(offsets);

		/* head checkSumAdjustment is patched by writettf once the whole
		   file layout is known. */
		setuint16(head, 50, 1); /* indexToLocFormat = 1: long loca offsets */

		// The directory is sorted by tag bytes, as readers search it, so "OS/2" comes first.
		Table[] tables = new Table[] {
			new Table("OS/2", os2),
			new Table("cmap", cmap),
			new Table("glyf", glyf),
			new Table("head", head),
			new Table("hhea", hhea),
			new Table("hmtx", hmtx),
			new Table("loca", loca),
			new Table("maxp", maxp),
			new Table("name", name),
			new Table("post", post),
		};
		writettf(file, tables);
	}

	private static final class CompiledGlyph {
		byte[] glyf;
		int advance;
		int lsb;
		int xmin;
		int ymin;
		int xmax;
		int ymax;
		int ncontours;
		int npoints;
		int ascentf;
		int descentf;

		void write(DataOut o) throws IOException {
			// A null glyf means a blank glyph. It is still written as a 10-byte header, so its
			// loca range is not empty.
			if (glyf == null) {
				/* Blank glyph: header with zero contours and an empty
				   bounding box. */
				o.writeshort(0);
				o.writeshort(0);
				o.writeshort(0);
				o.writeshort(0);
				o.writeshort(0);
			} else {
				o.writebytes(glyf);
			}
		}
	}

	/* A solid box for unmapped codepoints, spanning the cell's ascent and
	   descent. */
	private CompiledGlyph buildnotdef(int upem, int cellpx, int ascpx) throws IOException {
		// The .notdef box spans the full cell: width ps * cellpx, from +ascpx to -(cellpx - ascpx)
		// pixels around the baseline.
		int ps = upem / cellpx;
		int w = ps * cellpx;
		int ascf = ascpx * ps;
		int descf = -(cellpx - ascpx) * ps;
		CompiledGlyph g = new CompiledGlyph();
		g.advance = w;
		g.lsb = 0;
		g.xmin = 0;
		g.ymin = descf;
		g.xmax = w;
		g.ymax = ascf;
		g.ncontours = 1;
		g.npoints = 4;
		g.ascentf = ascf;
		g.descentf = descf;
		int[][] pts = new int[][] {
			{ 0, ascf }, { w, ascf }, { w, descf }, { 0, descf },
		};
		g.glyf = simpleglyf(g.ncontours, g.xmin, g.ymin, g.xmax, g.ymax, pts);
		return g;
	}

	private CompiledGlyph compile(SourceGlyph src, int upem, int cellpx, int ps) throws IOException {
		BufferedImage img = src.img;
		int cellw = src.cellw;
		int cellh = src.cellh;
		// The ascent is clamped to the cell height so the derived descent never turns positive.
		int ascpx = Math.min(src.ascent, cellh);
		int celltopf = ascpx * ps;
		int wfunits = cellw * ps;

		/* Collect lit pixels once; both the per-pixel box contours and
		   the advance/lsb derivation are built from them. */
		List<int[]> pixels = new ArrayList<>();
		// Scanning is clipped to both the cell and the image, so an image smaller than the cell
		// reads no pixels outside it.
		int maxrow = Math.min(cellh, img.getHeight());
		int maxcol = Math.min(cellw, img.getWidth());
		for (int y = 0; y < maxrow; y++) {
			for (int x = 0; x < maxcol; x++) {
				int argb = img.getRGB(x, y);
				int a = (argb >>> 24) & 0xff;
				if (a >= 128) pixels.add(new int[] { x, y });
			}
		}

		CompiledGlyph cg = new CompiledGlyph();
		cg.ascentf = ascpx * ps;
		cg.descentf = -(cellh - ascpx) * ps;
		if (pixels.isEmpty()) {
			// A glyph with no lit pixels, such as a space, advances half a cell.
			cg.advance = cellw * ps / 2;
			cg.lsb = 0;
			cg.glyf = null; /* blank glyph */
			cg.xmin = cg.ymin = cg.xmax = cg.ymax = 0;
			cg.ncontours = 0;
			cg.npoints = 0;
			return cg;
		}

		/* Bounding box in font units and which columns carry ink. */
		boolean[] filledcol = new boolean[maxcol];
		int minx = Integer.MAX_VALUE, miny = Integer.MAX_VALUE;
		int maxx = Integer.MIN_VALUE, maxy = Integer.MIN_VALUE;
		for (int[] p : pixels) {
			int x = p[0];
			int y = p[1];
			filledcol[x] = true;
			int x0 = x * ps;
			int x1 = x0 + ps;
			// Image rows grow downward and font y grows upward, so row 0's top edge lies at
			// celltopf and each further row lies ps units lower.
			int ytop = celltopf - y * ps;
			int ybot = ytop - ps;
			if (x0 < minx) minx = x0;
			if (ybot < miny) miny = ybot;
			if (x1 > maxx) maxx = x1;
			if (ytop > maxy) maxy = ytop;
		}
		int rightcol = maxcol - 1;
		while (rightcol >= 0 && !filledcol[rightcol]) rightcol--;
		int leftcol = 0;
		while (leftcol < maxcol && !filledcol[leftcol]) leftcol++;
		/* Advance reaches one pixel column past the rightmost lit one. */
		cg.advance = (rightcol + 2) * ps;
		cg.lsb = leftcol * ps;

		cg.xmin = minx;
		cg.ymin = miny;
		cg.xmax = maxx;
		cg.ymax = maxy;
		cg.ncontours = pixels.size();
		cg.npoints = pixels.size() * 4;
		int[][] pts = new int[pixels.size() * 4][2];
		int pi = 0;
		for (int[] p : pixels) {
			int x0 = p[0] * ps;
			int x1 = x0 + ps;
			int ytop = celltopf - p[1] * ps;
			int ybot = ytop - ps;
			// Points run top-left, top-right, bottom-right, bottom-left, a clockwise order for
			// each square.
			pts[pi] = new int[] { x0, ytop };
			pts[pi + 1] = new int[] { x1, ytop };
			pts[pi + 2] = new int[] { x1, ybot };
			pts[pi + 3] = new int[] { x0, ybot };
			pi += 4;
		}
		cg.glyf = simpleglyf(cg.ncontours, minx, miny, maxx, maxy, pts);
		return cg;
	}

	/* One TrueType simple glyph record: contour ends, no instructions,
	   one flags byte per point, then x and y deltas as shorts. Every flag
	   byte is 1 (on-curve, no short or repeat encoding). */
	private byte[] simpleglyf(int ncontours, int xmin, int ymin, int xmax, int ymax, int[][] pts) throws IOException {
		DataOut o = new DataOut(new ByteArrayOutputStream());
		/* glyf header. */
		o.writeshort(ncontours);
		o.writeshort(xmin);
		o.writeshort(ymin);
		o.writeshort(xmax);
		o.writeshort(ymax);
		/* endPtsOfContours: each box contributes exactly four points. */
		for (int i = 0; i < ncontours; i++) o.writeushort(i * 4 + 3);
		/* instructionLength, instructions. */
		o.writeushort(0);
		/* flags. */
		for (int i = 0; i < pts.length; i++) o.writebyte(0x01);
		/* x deltas, then y deltas. */
		int px = 0;
		int py = 0;
		for (int i = 0; i < pts.length; i++) {
			// Coordinates are stored as deltas from the previous point, the first one from (0, 0).
			// Each delta is written as a 16-bit value.
			o.writeshort(pts[i][0] - px);
			px = pts[i][0];
		}
		for (int i = 0; i < pts.length; i++) {
			o.writeshort(pts[i][1] - py);
			py = pts[i][1];
		}
		return o.tobytearray();
	}

	private byte[] buildhead(int upem, int xmin, int ymin, int xmax, int ymax) throws IOException {
		DataOut o = new DataOut(new ByteArrayOutputStream());
		o.writeuint32(0x00010000); /* version */
		o.writeuint32(0x00010000); /* fontRevision */
		o.writeuint32(0); /* checkSumAdjustment (patched later) */
		o.writeuint32(0x5F0F3CF5); /* magicNumber */
		o.writeushort(0x000B); /* flags: baseline, lsb, integer ppem */
		o.writeushort(upem); /* unitsPerEm */
		o.writelong(0); /* created */
		o.writelong(0); /* modified */
		o.writeshort(xmin);
		o.writeshort(ymin);
		o.writeshort(xmax);
		o.writeshort(ymax);
		o.writeushort(0); /* macStyle */
		o.writeushort(8); /* lowestRecPPEM */
		o.writeshort(2); /* fontDirectionHint */
		o.writeshort(1); /* indexToLocFormat: long */
		o.writeshort(0); /* glyphDataFormat */
		return pad4(o.tobytearray());
	}

	private byte[] buildhhea(int ascender, int descender, int advmax, int numglyphs) throws IOException {
		DataOut o = new DataOut(new ByteArrayOutputStream());
		o.writeuint32(0x00010000); /* version */
		o.writeshort(ascender);
		o.writeshort(descender);
		o.writeshort(0); /* lineGap */
		o.writeushort(advmax); /* advanceWidthMax */
		o.writeshort(0); /* minLeftSideBearing */
		o.writeshort(0); /* minRightSideBearing */
		o.writeshort(0); /* xMaxExtent */
		o.writeshort(1); /* caretSlopeRise */
		o.writeshort(0); /* caretSlopeRun */
		o.writeshort(0); /* caretOffset */
		o.writeshort(0); /* reserved */
		o.writeshort(0); /* reserved */
		o.writeshort(0); /* reserved */
		o.writeshort(0); /* reserved */
		o.writeshort(0); /* metricDataFormat */
		o.writeushort(numglyphs); /* numberOfHMetrics */
		return pad4(o.tobytearray());
	}

	private byte[] buildmaxp(int numglyphs, int maxpoints, int maxcontours) throws IOException {
		DataOut o = new DataOut(new ByteArrayOutputStream());
		o.writeuint32(0x00010000);
		o.writeushort(numglyphs);
		o.writeushort(maxpoints); /* maxPoints */
		o.writeushort(maxcontours); /* maxContours */
		o.writeushort(0); /* maxCompositePoints */
		o.writeushort(0); /* maxCompositeContours */
		o.writeushort(2); /* maxZones */
		o.writeushort(0); /* maxTwilightPoints */
		o.writeushort(0); /* maxStorage */
		o.writeushort(0); /* maxFunctionDefs */
		o.writeushort(0); /* maxInstructionDefs */
		o.writeushort(256); /* maxStackElements */
		o.writeushort(0); /* maxSizeOfInstructions */
		o.writeushort(0); /* maxComponentElements */
		o.writeushort(0); /* maxComponentDepth */
		return pad4(o.tobytearray());
	}

	private byte[] buildos2(int upem, int ascender, int descender) throws IOException {
		DataOut o = new DataOut(new ByteArrayOutputStream());
		o.writeushort(4); /* version */
		o.writeshort(upem / 2); /* xAvgCharWidth */
		o.writeushort(400); /* usWeightClass */
		o.writeushort(5); /* usWidthClass */
		o.writeushort(0); /* fsType: installable embedding allowed */
		o.writeshort(upem * 2 / 3); /* ySubscriptXSize */
		o.writeshort(upem * 2 / 3);
		o.writeshort(0);
		o.writeshort(descender / 2);
		o.writeshort(upem * 2 / 3); /* superscript X size */
		o.writeshort(upem * 2 / 3);
		o.writeshort(0);
		o.writeshort(ascender / 2);
		o.writeshort(upem / 16); /* strikeout size */
		o.writeshort(ascender * 3 / 4); /* strikeout position */
		o.writeshort(0); /* sFamilyClass */
		for (int i = 0; i < 10; i++) o.writebyte(0); /* panose */
		o.writeuint32(0); /* ulUnicodeRange 1 */
		o.writeuint32(0); /* ulUnicodeRange 2 */
		o.writeuint32(0); /* ulUnicodeRange 3 */
		o.writeuint32(0); /* ulUnicodeRange 4 */
		o.writebytes("rp2t".getBytes(StandardCharsets.US_ASCII)); /* achVendID */
		o.writeushort(0x0040); /* fsSelection: REGULAR */
		o.writeushort(32); /* usFirstCharIndex: space */
		o.writeushort(0xFFFF); /* usLastCharIndex */
		o.writeshort(ascender); /* sTypoAscender */
		o.writeshort(descender); /* sTypoDescender */
		o.writeshort(0); /* sTypoLineGap */
		o.writeushort(ascender); /* usWinAscent */
		// usWinDescent is stored as a positive distance, while descender is negative.
		o.writeushort(-descender); /* usWinDescent */
		o.writeuint32(1); /* ulCodePageRange1: Latin1 */
		o.writeuint32(0); /* ulCodePageRange2 */
		o.writeshort(upem / 2); /* sxHeight */
		o.writeshort(ascender); /* sCapHeight */
		o.writeushort(0); /* usDefaultChar */
		o.writeushort(32); /* usBreakChar: space */
		o.writeushort(1); /* usMaxContext */
		return pad4(o.tobytearray());
	}

	private static final class NameRec {
		final int nameid;
		final String s;

		NameRec(int nameid, String s) {
			this.nameid = nameid;
			this.s = s;
		}
	}

	private byte[] buildname() throws IOException {
		List<NameRec> recs = List.of(
			new NameRec(1, "ralnotra"),
			new NameRec(2, "Regular"),
			new NameRec(4, "ralnotra Regular"),
			new NameRec(6, "ralnotra-Regular")
		);
		ByteArrayOutputStream str = new ByteArrayOutputStream();
		DataOut o = new DataOut(new ByteArrayOutputStream());
		o.writeushort(0); /* format */
		o.writeushort(recs.size());
		// Strings start after the 6-byte header and the 12-byte name records.
		o.writeushort(6 + 12 * recs.size()); /* stringOffset */
		for (NameRec r : recs) {
			byte[] b = r.s.getBytes(StandardCharsets.UTF_16BE);
			o.writeushort(3); /* platformID: Microsoft */
			o.writeushort(1); /* encodingID: Unicode BMP */
			o.writeushort(0x0409); /* languageID: en-US */
			o.writeushort(r.nameid);
			o.writeushort(b.length);
			// The string offset is relative to the start of string storage, not to the table.
			o.writeushort(str.size());
			try {
				str.write(b);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		o.writebytes(str.toByteArray());
		return pad4(o.tobytearray());
	}

	private byte[] buildpost() throws IOException {
		DataOut o = new DataOut(new ByteArrayOutputStream());
		// Version 3 carries no glyph names, so the table is a fixed 32 bytes.
		o.writeuint32(0x00030000); /* version 3: no glyph names */
		o.writeuint32(0); /* italicAngle */
		o.writeshort(-100); /* underlinePosition */
		o.writeshort(50); /* underlineThickness */
		o.writeuint32(0); /* isFixedPitch: false */
		o.writeuint32(0); /* minMemType42 */
		o.writeuint32(0); /* maxMemType42 */
		o.writeuint32(0); /* minMemType1 */
		o.writeuint32(0); /* maxMemType1 */
		return pad4(o.tobytearray());
	}

	/* One platform 3/encoding 1 subtable in format 4 (segments), covering
	   the Basic Multilingual Plane only. */
	private byte[] buildcmap(Map<Integer, Integer> cptoglyph) throws IOException {
		List<Integer> cps = new ArrayList<>(cptoglyph.keySet());
		Collections.sort(cps);
		/* Format 4 cannot express codepoints above U+FFFF. */
		cps.removeIf(c -> c > 0xFFFF);
		/* Segments: runs of consecutive codepoints. */
		List<int[]> segs = new ArrayList<>();
		int s = -1;
		int e = -1;
		for (int cp : cps) {
			if (s < 0) {
				e = cp;
				s = cp;
				continue;
			}
			if (cp == e + 1) {
				e = cp;
			} else {
				segs.add(new int[] { s, e });
				e = cp;
				s = cp;
			}
		}
		if (s >= 0) segs.add(new int[] { s, e });
		/* Mandatory terminating segment. */
		segs.add(new int[] { 0xFFFF, 0xFFFF });

		int segcount = segs.size();
		/* Segments whose glyph ids advance in step with the codepoints use
		   idDelta; the others get their own slice of glyphIdArray. */
		ByteArrayOutputStream glypharr = new ByteArrayOutputStream();
		DataOut gdo = new DataOut(glypharr);
		int gstartwords = 0;
		int[] iddelta = new int[segcount];
		int[] idrangeoffset = new int[segcount];
		for (int i = 0; i < segcount; i++) {
			int ss = segs.get(i)[0];
			int ee = segs.get(i)[1];
			if (ss == 0xFFFF) {
				// idDelta 1 maps codepoint 0xFFFF to glyph 0 (.notdef), as the terminating segment
				// requires.
				iddelta[i] = 1;
				idrangeoffset[i] = 0;
				continue;
			}
			boolean consecutive = true;
			int base = cptoglyph.get(ss);
			for (int c = ss; c <= ee; c++) {
				if (!cptoglyph.containsKey(c) ||
				    cptoglyph.get(c) != base + (c - ss)) {
					consecutive = false;
					break;
				}
			}
			if (consecutive) {
				// idDelta is added to the codepoint modulo 65536, so a negative difference is
				// stored as its 16-bit two's complement. Example: 'A' (65) mapped to glyph 1 gives
				// (1 - 65) & 0xFFFF = 0xFFC0.
				iddelta[i] = (base - ss) & 0xFFFF;
				idrangeoffset[i] = 0;
				continue;
			}
			iddelta[i] = 0;
			// idRangeOffset is a byte distance from this segment's own idRangeOffset word. That is
			// the rest of the idRangeOffset array, (segcount - i) words, plus the glyphIdArray
			// words already used by earlier segments. Example: segcount 3, i 0, nothing written
			// yet gives 6.
			int bytestoglypharr = 2 * (segcount - i);
			idrangeoffset[i] = bytestoglypharr + 2 * gstartwords;
			for (int c = ss; c <= ee; c++) {
				// Codepoints inside a run have no gaps, so the getOrDefault fallback to glyph 0 is
				// not reached for runs built above.
				gdo.writeushort(cptoglyph.getOrDefault(c, 0));
				gstartwords++;
			}
		}

		/* cmap header with a single encoding record. */
		DataOut o = new DataOut(new ByteArrayOutputStream());
		o.writeushort(0); /* version */
		o.writeushort(1); /* numTables */
		o.writeushort(3); /* platformID: Microsoft */
		o.writeushort(1); /* encodingID: Unicode BMP */
		o.writeuint32(12); /* offset to subtable; length patched below */

		ByteArrayOutputStream sub = new ByteArrayOutputStream();
		DataOut so = new DataOut(sub);
		int sr = 1;
		int es = 0;
		// searchRange is twice the largest power of two not above segcount, and entrySelector is
		// that power's log2. Example: segcount 5 gives sr 4, es 2, searchrange 8, rangeshift 2.
		while (sr * 2 <= segcount) {
			sr *= 2;
			es++;
		}
		int searchrange = sr * 2;
		int rangeshift = 2 * segcount - searchrange;
		so.writeushort(4); /* format */
		int lenpos = sub.size();
		so.writeushort(0); /* length, patched */
		so.writeushort(0); /* language */
		so.writeushort(2 * segcount);
		so.writeushort(searchrange);
		so.writeushort(es);
		so.writeushort(rangeshift);
		for (int[] seg : segs) so.writeushort(seg[1]); /* endCode */
		so.writeshort(0); /* reservedPad */
		for (int[] seg : segs) so.writeushort(seg[0]); /* startCode */
		for (int d : iddelta) so.writeshort(d & 0xFFFF);
		for (int ro : idrangeoffset) so.writeushort(ro);
		so.writebytes(glypharr.toByteArray());
		// The subtable is padded to an even length before its length field is patched, so the
		// stored length includes the pad.
		byte[] subbytes = pad2(sub.toByteArray());
		setuint16(subbytes, lenpos, subbytes.length);
		o.writebytes(subbytes);
		return pad4(o.tobytearray());
	}

	private byte[] buildloca(int[] offsets) throws IOException {
		DataOut o = new DataOut(new ByteArrayOutputStream());
		for (int off : offsets) o.writeuint32(off);
		return o.tobytearray();
	}

	private byte[] buildhmtx(int[] advance, short[] lsb) throws IOException {
		DataOut o = new DataOut(new ByteArrayOutputStream());
		for (int i = 0; i < advance.length; i++) {
			o.writeushort(advance[i]);
			o.writeshort(lsb[i]);
		}
		return pad4(o.tobytearray());
	}

	private static final class Table {
		final String tag;
		final byte[] data;

		Table(String tag, byte[] data) {
			this.tag = tag;
			this.data = data;
		}
	}

	/* Lay out all tables behind the sfVersion header and directory,
	   compute per-table and whole-file checksums, and patch
	   head.checkSumAdjustment. */
	private void writettf(Path file, Table[] tables) throws IOException {
		int n = tables.length;
		int searchrange;
		int es;
		{
			int sr = 1;
			es = 0;
			// The same binary-search fields, scaled by the 16-byte directory record. Example: 10
			// tables give sr 8, es 3, searchRange 128, rangeShift 32.
			while (sr * 2 <= n) {
				sr *= 2;
				es++;
			}
			searchrange = sr * 16;
		}
		int rangeshift = n * 16 - searchrange;
		// Table data starts after the 12-byte offset table and one 16-byte record per table. Each
		// table's length keeps later offsets on 4-byte boundaries: most are padded with pad4, glyf
		// is aligned in save, and loca is made of 4-byte entries.
		int offset = 12 + 16 * n;
		long[] cks = new long[n];
		int[] offs = new int[n];
		for (int i = 0; i < n; i++) {
			cks[i] = checksum(tables[i].data);
			offs[i] = offset;
			offset += tables[i].data.length;
		}
		try (FileChannel fc = FileChannel.open(file,
				StandardOpenOption.CREATE, StandardOpenOption.READ,
				StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
			ByteBuffer bb = ByteBuffer.allocate(12 + 16 * n)
				.order(ByteOrder.BIG_ENDIAN);
			bb.putInt(0x00010000); /* sfVersion: TrueType outlines */
			bb.putShort((short) n);
			bb.putShort((short) searchrange);
			bb.putShort((short) es);
			bb.putShort((short) rangeshift);
			for (int i = 0; i < n; i++) {
				bb.put(tables[i].tag.getBytes(StandardCharsets.US_ASCII));
				bb.putInt((int) cks[i]);
				bb.putInt(offs[i]);
				bb.putInt(tables[i].data.length);
			}
			bb.flip();
			fc.write(bb);
			for (Table t : tables) fc.write(ByteBuffer.wrap(t.data));
			/* Whole-file checksum, with head's checkSumAdjustment field
			   (already zeroed in head.data) contributing zero. */
			fc.position(0);
			long size = fc.size();
			ByteBuffer all = ByteBuffer.allocate((int) size)
				.order(ByteOrder.BIG_ENDIAN);
			while (all.hasRemaining()) fc.read(all);
			all.flip();
			long sum = 0;
			while (all.remaining() >= 4) sum += (all.getInt() & 0xFFFFFFFFL);
			if (all.remaining() > 0) {
				int v = 0;
				while (all.hasRemaining()) v = (v << 8) | (all.get() & 0xFF);
				sum += (v & 0xFFFFFFFFL);
			}
			// The font checksum rule: the file's 32-bit sum plus this adjustment must equal the
			// constant 0xB1B0AFBA, modulo 2^32.
			long adj = (0xB1B0AFBAL - (sum & 0xFFFFFFFFL)) & 0xFFFFFFFFL;
			int headidx = -1;
			for (int i = 0; i < n; i++) {
				if ("head".equals(tables[i].tag)) {
					headidx = i;
					break;
				}
			}
			// checkSumAdjustment sits 8 bytes into head (after version and fontRevision), so it is
			// patched in place at that table's file offset. head is always in the table list, so
			// headidx is found.
			fc.position(offs[headidx] + 8);
			ByteBuffer p = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
			p.putInt((int) adj);
			p.flip();
			fc.write(p);
		}
	}

	private long checksum(byte[] d) {
		long sum = 0;
		int i = 0;
		for (; i + 4 <= d.length; i += 4) {
			int v = ((d[i] & 0xFF) << 24) | ((d[i + 1] & 0xFF) << 16) |
			        ((d[i + 2] & 0xFF) << 8) | (d[i + 3] & 0xFF);
			sum += (v & 0xFFFFFFFFL);
		}
		if (i < d.length) {
			int v = 0;
			// Trailing bytes are placed high-first, as if the table were zero-padded to a whole
			// word.
			for (int j = 0; i + j < d.length && j < 4; j++) v |= (d[i + j] & 0xFF) << (24 - 8 * j);
			sum += (v & 0xFFFFFFFFL);
		}
		return sum & 0xFFFFFFFFL;
	}

	private static byte[] pad4(byte[] b) {
		// Example: length 54 gets 2 zero bytes, for 56.
		int x = (4 - (b.length % 4)) % 4;
		return x == 0 ? b : Arrays.copyOf(b, b.length + x);
	}

	private static byte[] pad2(byte[] b) {
		return b.length % 2 == 0 ? b : Arrays.copyOf(b, b.length + 1);
	}

	private static void setuint16(byte[] a, int o, int v) {
		a[o] = (byte) ((v >>> 8) & 0xFF);
		a[o + 1] = (byte) (v & 0xFF);
	}

	private static final class DataOut {
		private final ByteArrayOutputStream bo;

		DataOut(ByteArrayOutputStream bo) {
			this.bo = bo;
		}

		void writebyte(int v) {
			bo.write(v & 0xFF);
		}

		void writebytes(byte[] b) throws IOException {
			bo.write(b);
		}

		/**
		 * Only the low 16 bits are written, so values outside the 16-bit range wrap silently.
		 * writeushort emits identical bytes.
		 */
		void writeshort(int v) throws IOException {
			bo.write((v >>> 8) & 0xFF);
			bo.write(v & 0xFF);
		}

		void writeushort(int v) throws IOException {
			bo.write((v >>> 8) & 0xFF);
			bo.write(v & 0xFF);
		}

		void writeuint32(long v) throws IOException {
			bo.write((int) ((v >>> 24) & 0xFF));
			bo.write((int) ((v >>> 16) & 0xFF));
			bo.write((int) ((v >>> 8) & 0xFF));
			bo.write((int) (v & 0xFF));
		}

		void writelong(long v) throws IOException {
			writeuint32((v >>> 32) & 0xFFFFFFFFL);
			writeuint32(v & 0xFFFFFFFFL);
		}

		byte[] tobytearray() {
			return bo.toByteArray();
		}
	}
}
