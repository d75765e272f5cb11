/*
 * Reads three stacked seven-segment numbers from a packed RGB pixel array whose length is width ×
 * height, returning them top to bottom or an all-zero array on any failure. read runs
 * readAtBrightness at three thresholds and keeps a result only when every non-empty reading
 * agrees. readAtBrightness marks bright bluish pixels, flood-fills them into connected parts,
 * keeps segment-sized parts and estimates a segment length from them. It then slices rows and
 * columns with bands into glyphs, decodes each glyph with digit against MASKS, groups glyphs into
 * numbers and looks for one aligned vertical run of three that Reading.validate accepts.
 */
package ru.garnotra.pressure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class SevenSegmentReader
{
    // Segment bits: 0 top, 1 upper left, 2 upper right, 3 middle, 4 lower left, 5 lower right, 6 bottom
    private static final int[] MASKS = {
        0b1110111, 0b0100100, 0b1011101, 0b1101101, 0b0101110,
        0b1101011, 0b1111011, 0b0100101, 0b1111111, 0b1101111
    };

    // Tries several brightness thresholds; every non-empty reading must agree
    public static int[] read(int[] pixels, int width, int height)
    {
        // The long cast keeps width × height from overflowing before it is compared with the array
        // length.
        if (width < 80 || height < 120 || ((long) width * height != pixels.length))
            return new int[3];

        int[] brightness = {200, 175, 150};
        int[] unique = null;
        // A reading whose first value is 0 counts as empty, since readAtBrightness signals failure
        // with zeros and never accepts a number with a leading zero. Two non-empty readings that
        // differ give zeros at once.
        for (int value : brightness)
        {
            int[] reading = readAtBrightness(pixels, width, height, value);
            if (reading[0] == 0)
                continue;
            if (unique != null && !Arrays.equals(unique, reading))
                return new int[3];
            unique = reading;
        }
        return unique == null ? new int[3] : unique;
    }

    private static int[] readAtBrightness(int[] pixels, int width, int height, int value)
    {
        byte[] bright = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++)
        {
            int color = pixels[i];
            int r = (color >>> 16) & 255;
            int g = (color >>> 8) & 255;
            int b = color & 255;
            // Integer form of the thresholds; with value 200 a pixel is bright when r ≥ 150, g ≥
            // 180 and b ≥ 200, and blue is at least 95% of both green and red.
            bright[i] = (byte) (r * 200 >= value * 150 && g * 200 >= value * 180
                && b >= value && b * 100 >= g * 95 && b * 100 >= r * 95 ? 1 : 0);
        }

        // The flood fill clears pixels here as it visits them, so each bright pixel starts at most
        // one part.
        byte[] remaining = bright.clone();
        byte[] digitPixels = new byte[pixels.length];
        // Sized to the pixel count because a pixel is cleared before it is enqueued and so enters
        // the queue only once.
        int[] queue = new int[pixels.length];
        List<Part> parts = new ArrayList<>();
        // For an 800 × 1200 image this gives minSegment = max(8, 9) = 9 and maxSegment = 240.
        int minSegment = Math.max(8, Math.min(width, height) / 85);
        int maxSegment = Math.max(width, height) / 5;
        for (int start = 0; start < remaining.length; start++)
        {
            if (remaining[start] == 0)
                continue;
            int count = 0;
            int minX = width;
            int maxX = 0;
            int minY = height;
            int maxY = 0;
            // Breadth-first fill over the eight neighbours; the queue prefix 0..count holds
            // exactly this part's pixels when the loop ends.
            queue[count++] = start;
            remaining[start] = 0;
            for (int q = 0; q < count; q++)
            {
                int idx = queue[q];
                int x = idx % width;
                int y = idx / width;
                if (x < minX) minX = x;
                if (x > maxX) maxX = x;
                if (y < minY) minY = y;
                if (y > maxY) maxY = y;

                for (int oy = -1; oy <= 1; oy++)
                    for (int ox = -1; ox <= 1; ox++)
                    {
                        int nx = x + ox;
                        int ny = y + oy;
                        if (nx < 0 || ny < 0 || nx >= width || ny >= height)
                            continue;
                        int next = ny * width + nx;
                        if (remaining[next] != 0)
                        {
                            remaining[next] = 0;
                            queue[count++] = next;
                        }
                    }
            }

            int partWidth = maxX - minX + 1;
            int partHeight = maxY - minY + 1;
            int length = Math.max(partWidth, partHeight);
            // Drops parts touching the image border, with a longer side outside the segment range,
            // with too few pixels, or filling less than a fifth of their bounding box.
            if (minX == 0 || minY == 0 || maxX == width - 1 || maxY == height - 1
                || length < minSegment || length > maxSegment
                || count < Math.max(8, pixels.length / 200000)
                || count * 5 < (long) partWidth * partHeight)
                continue;
            // Only accepted parts reach digitPixels, which every later step reads instead of the
            // raw threshold mask.
            parts.add(new Part(length, count));
            for (int i = 0; i < count; i++)
                digitPixels[queue[i]] = 1;
        }

        // Fewer than eight segment-like parts cannot make three numbers of two or more digits, so
        // the reading fails.
        if (parts.size() < 8)
            return new int[3];
        parts.sort(Comparator.comparingInt(Part::length));
        long total = 0;
        for (Part part : parts)
            total += part.count;
        long seen = 0;
        // Segment length is the pixel-weighted 25th percentile of part lengths: with counts 10,
        // 10, 20, 60 the running sum first reaches 25 at the third part, whose length is taken.
        int segment = parts.get(0).length;
        for (Part part : parts)
        {
            seen += part.count;
            if (seen * 4 >= total)
            {
                segment = part.length();
                break;
            }
        }

        int[] rowPixels = new int[height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                rowPixels[y] += digitPixels[y * width + x];
        // A row needs at least segment/12 digit pixels and bands closer than segment/2 merge; with
        // segment 60 these are 5 and 30.
        List<Band> rows = bands(rowPixels, Math.max(3, segment / 12), Math.max(3, segment / 2));
        List<Row> candidates = new ArrayList<>();
        for (Band row : rows)
        {
            int digitHeight = row.bottom - row.top + 1;
            // A digit is roughly two segments tall, so bands outside 1.2 to 4.8 segment lengths
            // are not digit rows.
            if (digitHeight < segment * 1.2 || digitHeight > segment * 4.8)
                continue;

            int[] columnPixels = new int[width];
            for (int y = row.top; y <= row.bottom; y++)
                for (int x = 0; x < width; x++)
                    columnPixels[x] += digitPixels[y * width + x];
            // Column bands come back in ascending x, so glyphs and the numbers built from them run
            // left to right.
            List<Band> columns = bands(columnPixels, Math.max(2, digitHeight / 30), Math.max(2, digitHeight / 25));
            List<Glyph> glyphs = new ArrayList<>();
            List<Integer> measuredHeights = new ArrayList<>();
            for (Band column : columns)
            {
                int left = column.top;
                int right = column.bottom;
                int top = height;
                int bottom = -1;
                for (int y = row.top; y <= row.bottom; y++)
                    for (int x = left; x <= right; x++)
                        if (digitPixels[y * width + x] != 0)
                        {
                            if (y < top) top = y;
                            if (y > bottom) bottom = y;
                        }
                // Skips empty columns and columns wider than 1.1 times their own ink height, which
                // a single digit would not be.
                if (bottom < 0 || right - left + 1 > (bottom - top + 1) * 1.1)
                    continue;
                Glyph glyph = new Glyph(left, top, right, bottom);
                glyphs.add(glyph);
                if (glyph.height() >= segment * 0.75)
                    measuredHeights.add(glyph.height());
            }
            if (measuredHeights.isEmpty())
                continue;
            measuredHeights.sort(Integer::compareTo);
            // Takes the element at three quarters of the sorted heights; with five heights that is
            // index 3.
            int digitSize = measuredHeights.get((measuredHeights.size() - 1) * 3 / 4);

            List<List<Glyph>> numbers = new ArrayList<>();
            for (Glyph glyph : glyphs)
            {
                List<Glyph> number = numbers.isEmpty() ? null : numbers.get(numbers.size() - 1);
                // A horizontal gap wider than 0.95 digit heights starts a new number.
                if (number == null || glyph.left - number.get(number.size() - 1).right > digitSize * 0.95)
                    numbers.add(number = new ArrayList<>());
                number.add(glyph);
            }

            for (List<Glyph> number : numbers)
            {
                List<Integer> numberHeights = new ArrayList<>();
                for (Glyph glyph : number)
                    if (glyph.height() >= segment * 0.75)
                        numberHeights.add(glyph.height());
                if (numberHeights.isEmpty())
                    continue;
                numberHeights.sort(Integer::compareTo);
                int numberDigitSize = numberHeights.get((numberHeights.size() - 1) * 3 / 4);
                StringBuilder decoded = new StringBuilder();
                int right = 0;
                int top = height;
                int bottom = -1;
                boolean valid = true;
                for (Glyph glyph : number)
                {
                    // Glyphs of the wrong size are skipped without failing the number, but a glyph
                    // that decodes to no digit rejects the whole number.
                    if (glyph.height() < numberDigitSize * 0.68
                        || glyph.height() > numberDigitSize * 1.6
                        || glyph.right - glyph.left + 1 > numberDigitSize * 1.1)
                        continue;
                    int digit = digit(digitPixels, width, glyph.left, glyph.top, glyph.right, glyph.bottom);
                    if (digit < 0)
                    {
                        valid = false;
                        break;
                    }
                    decoded.append(digit);
                    right = glyph.right;
                    if (glyph.top < top) top = glyph.top;
                    if (glyph.bottom > bottom) bottom = glyph.bottom;
                }
                // Only two- or three-digit values without a leading zero are kept; right, top and
                // bottom come from decoded glyphs only.
                if (valid && decoded.length() >= 2 && decoded.length() <= 3
                    && decoded.charAt(0) != '0')
                    candidates.add(new Row(Integer.parseInt(decoded.toString()), right, top, bottom));
            }
        }

        // Looks for exactly one run of three stacked, right-aligned numbers
        int[] result = new int[3];
        int found = 0;
        // Candidates are ordered by row band top to bottom, then left to right, so each window of
        // three consecutive candidates is tried as upper, middle and lower.
        for (int i = 0; i + 2 < candidates.size(); i++)
        {
            Row upper = candidates.get(i);
            Row middle = candidates.get(i + 1);
            Row lower = candidates.get(i + 2);
            int upperHeight = upper.bottom - upper.top + 1;
            int middleHeight = middle.bottom - middle.top + 1;
            int lowerHeight = lower.bottom - lower.top + 1;
            int largest = Math.max(upperHeight, Math.max(middleHeight, lowerHeight));
            int smallest = Math.min(upperHeight, Math.min(middleHeight, lowerHeight));
            // Rejects windows that overlap vertically, differ in height by more than 1.55 times,
            // have right edges spread over more than 0.8 of the tallest height, or have gaps over
            // twice that height.
            if (middle.top <= upper.bottom || lower.top <= middle.bottom
                || largest > smallest * 1.55
                || Math.max(upper.right, Math.max(middle.right, lower.right))
                    - Math.min(upper.right, Math.min(middle.right, lower.right)) > largest * 0.8
                || middle.top - upper.bottom > largest * 2 || lower.top - middle.bottom > largest * 2)
                continue;
            try
            {
                // Reading.validate rejects by throwing IllegalArgumentException; only windows it
                // lets through are counted.
                Reading.validate(upper.value, middle.value, lower.value);
                result = new int[] {upper.value, middle.value, lower.value};
                found++;
            }
            catch (IllegalArgumentException ignored)
            {
            }
        }
        // Two or more passing windows are ambiguous, so exactly one is required.
        return found == 1 ? result : new int[3];
    }

    /**
     * Groups indices whose count reaches minimum into inclusive bands, merging runs separated by
     * at most gap failing indices; with gap 2, hits at 5 and 8 merge, while 5 and 9 split.
     */
    private static List<Band> bands(int[] counts, int minimum, int gap)
    {
        List<Band> result = new ArrayList<>();
        int start = -1;
        int end = -1;
        for (int i = 0; i < counts.length; i++)
        {
            if (counts[i] < minimum)
                continue;
            if (start < 0)
                start = i;
            else if (i - end > gap + 1)
            {
                result.add(new Band(start, end));
                start = i;
            }
            end = i;
        }
        if (start >= 0)
            result.add(new Band(start, end));
        return result;
    }

    private static int digit(byte[] pixels, int width, int left, int top, int right, int bottom)
    {
        int glyphWidth = right - left + 1;
        int glyphHeight = bottom - top + 1;
        // A glyph narrower than 0.3 of its height is taken as 1 without sampling segments.
        if (glyphWidth < glyphHeight * 0.3)
            return 1;

        // Each box is left, top, right, bottom as fractions of the glyph's width and height,
        // listed in the MASKS bit order.
        double[][] segments = {
            {0.23, 0.00, 0.78, 0.16}, {0.00, 0.18, 0.28, 0.40}, {0.72, 0.18, 1.00, 0.40},
            {0.23, 0.43, 0.78, 0.57}, {0.00, 0.60, 0.28, 0.82}, {0.72, 0.60, 1.00, 0.82},
            {0.23, 0.84, 0.78, 1.00}
        };
        int mask = 0;
        for (int part = 0; part < segments.length; part++)
        {
            double[] segment = segments[part];
            int segmentLeft = left + (int) (segment[0] * glyphWidth);
            int segmentRight = Math.min(right, left + (int) (segment[2] * glyphWidth));
            int segmentTop = top + (int) (segment[1] * glyphHeight);
            int segmentBottom = Math.min(bottom, top + (int) (segment[3] * glyphHeight));
            int on = 0;
            int all = 0;
            for (int y = segmentTop; y <= segmentBottom; y++)
                for (int x = segmentLeft; x <= segmentRight; x++)
                {
                    all++;
                    on += pixels[y * width + x];
                }
            // A segment counts as lit when more than 16% of its box is digit pixels.
            if (on > all * 0.16)
                mask |= 1 << part;
        }
        for (int i = 0; i < MASKS.length; i++)
            if (mask == MASKS[i])
                return i;
        // Any lit pattern matching no mask exactly gives -1, which rejects the enclosing number.
        return -1;
    }

    /**
     * Inclusive index range from bands, used for rows as top and bottom and for columns as left
     * and right.
     */
    private static final class Band
    {
        final int top;
        final int bottom;

        Band(int top, int bottom)
        {
            this.top = top;
            this.bottom = bottom;
        }
    }

    /**
     * A kept connected part: its bounding box's longer side and its pixel count.
     */
    private static final class Part
    {
        final int length;
        final int count;

        Part(int length, int count)
        {
            this.length = length;
            this.count = count;
        }

        int length()
        {
            return length;
        }
    }

    /**
     * Inclusive pixel bounds of one glyph inside a row.
     */
    private static final class Glyph
    {
        final int left;
        final int top;
        final int right;
        final int bottom;

        Glyph(int left, int top, int right, int bottom)
        {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        int height()
        {
            return bottom - top + 1;
        }
    }

    /**
     * A decoded number with the right edge and vertical extent of its decoded glyphs, used for the
     * stacking checks.
     */
    private static final class Row
    {
        final int value;
        final int right;
        final int top;
        final int bottom;

        Row(int value, int right, int top, int bottom)
        {
            this.value = value;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }
    }
}
