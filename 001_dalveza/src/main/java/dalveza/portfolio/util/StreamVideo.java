package dalveza.portfolio.util;

import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamVideo {


	private static final Logger log = LoggerFactory.getLogger(StreamVideo.class); 
	private static final int kAtomHeaderSize = 8;

	private StreamVideo () {}

	String source = null;
	RandomAccessFile in = null;

	/**
	 * Returns a RandomAccessFile for the input video file.
	 * 
	 * @return a RandomAccessFile for the input video file.
	 */
	private RandomAccessFile getInput() {
		return in;
	}

	/**
	 * Sets the source file path and opens the input video file into a RandomAccessFile.
	 * 
	 * @param	path to video file
	 */
	private void setSource (String path) 
		throws Exception
	{
		source = path;
		in = new RandomAccessFile (source, "r");
	}

	static class QTAtom {
		String atomId;
		int headerSize;
		long atomSize;
		long filePosition;

		QTAtom parent = null;

		List <QTAtom> children_ = new ArrayList <QTAtom> ();

		/**
		 * Returns a list of children atoms for this atom, filtered by an id.
		 * 
		 * @param id - atom id to filter by, null if no filter
		 * @return a list of children atoms
		 */
		List <QTAtom> getChildren (String id)
		{
			ArrayList <QTAtom> result = new ArrayList <QTAtom> ();
			for (QTAtom atom : children_) {
				if (null != id && false == atom.atomId.equals (id)) {
					continue;
				}
				result.add (atom);
			}
			return result;
		}

		byte[] contents_ = null;

		/**
		 * Returns the contents of this atom.
		 * 
		 * @param in - video file
		 * @return contents of atom
		 */
		byte[] getContents (RandomAccessFile in)
			throws Exception
		{
			if (null == contents_) {
				in.seek (filePosition + headerSize);
				contents_ = new byte[(int) (atomSize - headerSize)];
				in.readFully (contents_);
			}
			return contents_;
		}

		/**
		 * Returns a descendant sub atom of this atom.
		 * 
		 * @param ids - a list of atom ids coming down the hierarchy to the desired atom
		 * @return the first sub-atom matching specified ids
		 */
		QTAtom getFirstSubatom (String[] ids)
		{
			List <QTAtom> atoms = children_;
			QTAtom result = null;
			int i;
			for (i = 0; i < ids.length; i++) {
				for (QTAtom atom : atoms) {
					if (false == atom.atomId.equals (ids[i])) {
						continue;
					}
					if (i == ids.length - 1) {
						result = atom;
					}
					else {
						atoms = atom.children_;
					}
					break;
				}
			}
			return result;
		}
	}

	/**
	 * Returns the byte value shifted into its big-endian position within an int.
	 * 
	 * @param b - byte value
	 * @param i - byte offset
	 * @return shifted int value of byte
	 */
	private static int intValueFromByte (byte b, int i)
	{
		return (0xff & (char) b) << ((3-i) * 8);
	}
	/**
	 * Converts a byte array to a long value from a specific offset.
	 * 
	 * @param bytes - byte array
	 * @param offset - offset
	 * @param nbytes - the maximum number of bytes to read
	 * @return value
	 */
	private static long longFromBytes (byte[] bytes, int offset, int nbytes)
	{
		// 64-bit values: high word shifted up, low word read unsigned
		if (nbytes > 4) {
			return (longFromBytes (bytes, offset, nbytes - 4) << 32) | (0xFFFFFFFFL & longFromBytes (bytes, offset + nbytes - 4, 4));
		}
		long result = 0;
		int i;
		for (i = 0; i < nbytes; i ++) {
			result |= intValueFromByte (bytes[i + offset], i);
		}
		return result;
	}
	/**
	 * Writes an int into a byte array at specific offset.
	 * 
	 * @param i
	 * @param bytes
	 * @param offset
	 */
	private static void toBytes (int i, byte[] bytes, int offset) {
		bytes [offset + 3] = (byte) (i &0xFF);
		bytes [offset + 2] = (byte) ((i >> 8) & 0xFF);
		bytes [offset + 1] = (byte) ((i >> 16) & 0xFF);
		bytes [offset + 0] = (byte) ((i >> 24) & 0xFF);
	}
	/**
	 * Writes a long into a byte array at specific offset.
	 * 
	 * @param i
	 * @param bytes
	 * @param offset
	 */
	private static void toBytes (long i, byte[] bytes, int offset) {
		bytes [offset + 7] = (byte) (i &0xFF);
		bytes [offset + 6] = (byte) ((i >> 8) & 0xFF);
		bytes [offset + 5] = (byte) ((i >> 16) & 0xFF);
		bytes [offset + 4] = (byte) ((i >> 24) & 0xFF);
		bytes [offset + 3] = (byte) ((i >> 32) & 0xFF);
		bytes [offset + 2] = (byte) ((i >> 40) & 0xFF);
		bytes [offset + 1] = (byte) ((i >> 48) & 0xFF);
		bytes [offset + 0] = (byte) ((i >> 56) & 0xFF);
	}
	/**
	 * Writes a String into a byte array at offset.
	 * 
	 * @param s
	 * @param bytes
	 * @param offset
	 */
	private static void toBytes (String s, byte[] bytes, int offset)
	{
		int i;
		for (i = 0; i < s.length(); i++) {
			bytes[i + offset] = (byte) s.charAt(i);
		}
	}
	/**
	 * Matches the char representation of a byte array with a string.
	 * 
	 * @param atomIdString
	 * @param bytes
	 * @param offset
	 * @return true if byte array matches string
	 */
	private static boolean matchAtomId (String atomIdString, byte[] bytes, int offset)
	{
		if (null == atomIdString) {
			return true;
		}
		int i;
		for (i = 0; i < 4; i++) {
			if (((byte) atomIdString.charAt(i)) != bytes[offset + i]) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Returns a string matching the character representation of the byte array at offset.
	 * 
	 * @param bytes
	 * @param offset
	 * @return byte array as a string
	 */
	private static String atomIdFromBytes (byte[] bytes, int offset)
	{
		StringBuilder sb = new StringBuilder();
		int i;
		for (i = 0; i < 4; i++) {
			sb.append ((char) bytes[offset + i]);
		}
		return sb.toString();
	}

	/**
	 * Returns true for atoms that are stored "flat" in the file--these contain
	 * fixed size contents, not other sub-atoms.
	 * 
	 * @param atom
	 * @return true if flat, false if not
	 */
	private boolean isLeaf (QTAtom atom)
	{
		if (true == atom.atomId.equals ("moov")) {
			return false;
		}
		if (true == atom.atomId.equals ("trak")) {
			return false;
		}
		if (true == atom.atomId.equals ("edts")) {
			return false;
		}
		if (true == atom.atomId.equals ("mdia")) {
			return false;
		}
		if (true == atom.atomId.equals ("minf")) {
			return false;
		}
		if (true == atom.atomId.equals ("stbl")) {
			return false;
		}
		return true;
	}

	/**
	 * Finds immediate sub atoms of a parent atom. Can filter by atom id.
	 * 
	 * @param atomIdString - null string if no filtering
	 * @param parent - parent atom to search within
	 * @param depth - depth of descendant hierarchy to traverse, -1 indicates traverse until bottom
	 * @return a list of matching atoms
	 */
	private List <QTAtom> findAtoms (String atomIdString, QTAtom parent, int depth)
		throws Exception
	{
		String parentId = null;
		if (null != parent) {
			parentId = parent.atomId;
		}
		if (log.isDebugEnabled ()) {
			log.debug ("findAtoms: looking for atom " + atomIdString + " in parent " + parentId);
		}
		List <QTAtom> result = new ArrayList <QTAtom> ();
		byte[] header = new byte[kAtomHeaderSize];
		long totalBytesRead = 0;
		long maxBytesToRead = 0;
		if (null != parent) {
			maxBytesToRead = parent.atomSize - parent.headerSize;
		}
		else {
			maxBytesToRead = in.length();
		}
		while (totalBytesRead < maxBytesToRead) {
			in.readFully (header);
			totalBytesRead += header.length;
			boolean match = matchAtomId (atomIdString, header, 4);
			QTAtom atom = new QTAtom();
			atom.parent = parent;
			atom.atomId = atomIdFromBytes (header, 4);
			atom.headerSize = kAtomHeaderSize;
			atom.filePosition = in.getFilePointer() - kAtomHeaderSize;
			atom.atomSize = longFromBytes (header, 0, 4);
			if (1 != atom.atomSize && atom.atomSize < kAtomHeaderSize) {
				break;
			}
			if (1 == atom.atomSize) {
				byte[] size64bytes = new byte[8];
				in.readFully (size64bytes);
				totalBytesRead += size64bytes.length;
				atom.atomSize = longFromBytes (size64bytes, 0, 8);
				atom.headerSize += 8;
			}
			if (atom.atomSize < kAtomHeaderSize) {
				break;
			}
			if (log.isDebugEnabled ()) {
				log.debug ("Found atom " + atom. atomId + " in parent " + parentId);
			}
			if (false == isLeaf (atom) && 0 != depth) {
				findAtoms (null, atom, depth > 0 ? depth - 1 : depth);
			}
			in.seek (atom.filePosition + atom.atomSize);
			totalBytesRead += atom.atomSize - atom.headerSize;
			if (null == atomIdString || true == match) {
				result.add (atom);
			}
		}
		if (null != parent) {
			parent.children_ = result;
		}
		return result;
	}

	/**
	 * Returns the sample associated with a time, as if this were the timescale of the media.
	 * 
	 * @param bytes	- sample-to-time table
	 * @param time - time to convert
	 * @return sample number
	 */
	private long timeToSample (byte[] bytes, long time)
		throws Exception
	{
		long result = 0;
		int i;
		int nEntries = (int) longFromBytes (bytes, 4, 4);
		if (log.isDebugEnabled ()) {
			log.debug ("entries in stts is " + nEntries);
		}
		long timeCount = 0;
		for (i = 0; i < nEntries; i++) {
			long sampleCount = longFromBytes (bytes, 8 + (i*8), 4);
			long sampleDuration = longFromBytes (bytes, 12 + (i*8), 4);
			if (timeCount + (sampleDuration * sampleCount) >= time) {
				long sttsCount = (time - timeCount + sampleDuration - 1) / sampleDuration; // round up
				timeCount += sttsCount * sampleDuration;
				result += sttsCount;
				break;
			}
			timeCount += sampleDuration * sampleCount;
			result += sampleCount;
		}
		return result;
	}

	/**
	 * Returns the time associated with a sample, as if this were the timescale of the media.
	 * 
	 * @param bytes	- sample-to-time table
	 * @param sample - sample to convert
	 * @return time in units of media timescale
	 */
	private long sampleToTime (byte[] bytes, long sample)
		throws Exception
	{
		long result = 0;
		int i;
		int nEntries = (int) longFromBytes (bytes, 4, 4);
		long nAccruedSamples = 0;
		long accruedTime = 0;
		for (i = 0; i < nEntries; i++) {
			long sampleCount = longFromBytes (bytes, 8 + (i*8), 4);
			long sampleDuration = longFromBytes (bytes, 12 + (i*8), 4);
			if (nAccruedSamples + sampleCount >= sample) {
				return accruedTime + ((sample - nAccruedSamples) * sampleDuration);
			}
			nAccruedSamples += sampleCount;
			accruedTime += sampleDuration * sampleCount;
		}
		return result;
	}

	/**
	 * Given a sample, returns the best keyframe in the stss table.
	 * 
	 * @param stssBytes - stss table
	 * @param in_sample - sample number, equivalent to frame number, 0 indexed
	 * @return chosen sample number for the best keyframe
	 */
	private long getPrecedingKeyframe (byte[] stssBytes, long in_sample)
	{
		int entries = (int) longFromBytes (stssBytes, 4, 4);
		long lastSample = 0; // default to first frame
		for (int i = 0; i < entries; i++) {
			long sample = longFromBytes (stssBytes, 8 + (i*4), 4) - 1;
			if (sample == in_sample) {
				lastSample = sample;
				break;
			}
			if (sample > in_sample) {
				break;
			}
			lastSample = sample;
		}
		if (log.isDebugEnabled()) {
			log.debug ("getPrecedingKeyframe: selected keyframe " + lastSample);
		}
		return lastSample;
	}

	/**
	 * Convert movie time to media time, given timescales of movie and media.
	 * 
	 * @param t
	 * @param movieTimescale
	 * @param trakTimescale
	 * @return time in units of media timescale
	 */
	private static long movieTimeToMediaTime (long t, long movieTimescale, long trakTimescale)
	{
		return (t * trakTimescale) / movieTimescale;
	}

	/**
	 * Convert media time to movie time, given timescales of movie and media.
	 * 
	 * @param t
	 * @param movieTimescale
	 * @param trakTimescale
	 * @return time in units of movie timescale
	 */
	private static long mediaTimeToMovieTime (long t, long movieTimescale, long trakTimescale)
	{
		return t * movieTimescale / trakTimescale;
	}

	/**
	 * Returns timescale value in media header (unit of media duration).
	 * 
	 * @param trak
	 * @return timescale
	 */
	private long getMediaTimescaleFromTrak (QTAtom trak)
		throws Exception
	{
		long result = 0;
		QTAtom mdhd = trak.getFirstSubatom (new String[] {"mdia", "mdhd"});
		byte[] mdhdBytes = mdhd.getContents (in);
		int offset = (0 == mdhdBytes[0]) ? 12 : 20;
		result = longFromBytes (mdhdBytes, offset, 4);
		return result;
	}

	/**
	 * Returns duration value in media header (unit of media timescale).
	 * 
	 * @param trak
	 * @return duration
	 */
	private long getMediaDurationFromTrak (QTAtom trak)
		throws Exception
	{
		long result = 0;
		QTAtom mdhd = trak.getFirstSubatom (new String[] {"mdia", "mdhd"});
		byte[] mdhdBytes = mdhd.getContents (in);
		int offset = (0 == mdhdBytes[0]) ? 16 : 24;
		result = longFromBytes (mdhdBytes, offset, 4);
		return result;
	}

	/**
	 * Given unadjusted mdhd buffer, set the duration attribute.
	 * 
	 * @param mdhdContent
	 * @param duration
	 */
	private static void setMediaDuration (byte[] mdhdContent, int duration)
	{
		int offset = (0 == mdhdContent[0]) ? 16 : 24;
		toBytes (duration, mdhdContent, offset);
	}

	/**
	 * Returns movie timescale value in movie header (unit of movie duration).
	 * 
	 * @param moov
	 * @return timescale
	 */
	private long getMovieTimescale (QTAtom moov)
		throws Exception
	{
		QTAtom mvhd = moov.getFirstSubatom (new String[] {"mvhd"});
		byte[] mvhdContents = mvhd.getContents (in);
		return longFromBytes (mvhdContents, 12, 4);
	}

	/**
	 * Returns movie duration value in movie header (unit of movie timescale).
	 * 
	 * @param moov
	 * @return duration
	 */
	private long getMovieDuration (QTAtom moov)
		throws Exception
	{
		QTAtom mvhd = moov.getFirstSubatom (new String[] {"mvhd"});
		byte[] mvhdContents = mvhd.getContents (in);
		return longFromBytes (mvhdContents, 16, 4);
	}

	/**
	 * Given a start offset and moov, return first sample of each trak.  Also returns recalculated start.
	 * 
	 * @param moov
	 * @param start - first value is start offset as in/out param.  Start offset is in movie timescale.
	 * @return first sample of each trak
	 */
	private long[] getStartTrakSamples (QTAtom moov, long[] start)
		throws Exception
	{
		long movieTimescale = getMovieTimescale (moov);
		List <QTAtom> traks = moov.getChildren ("trak");
		long[] result = new long[traks.size()];
		List <Integer> noStssTrakIndices = new ArrayList <Integer> ();
		int i;
		// first pass--for traks with stss tables, do keyframe correction.
		//		correction may also make start offset earlier, for everyone
		for (i = 0; i < traks.size(); i++) {
			QTAtom trak = traks.get(i);
			QTAtom stss = trak.getFirstSubatom (new String[] {"mdia", "minf", "stbl", "stss"});
			if (null == stss) {
				noStssTrakIndices.add (new Integer (i));
				continue;
			}
			long mediaTimescale = getMediaTimescaleFromTrak (trak);
			long start_media = movieTimeToMediaTime (start[0], movieTimescale, mediaTimescale);
			QTAtom stts = trak.getFirstSubatom (new String[] {"mdia", "minf", "stbl", "stts"});
			byte[] sttsBytes = stts.getContents (in);
			long sample = timeToSample (sttsBytes, start_media);
			byte[] stssBytes = stss.getContents (in);
			sample = getPrecedingKeyframe (stssBytes, sample);
			result[i] = sample;
			// recompute movie start, given selected keyframe
			start[0] = mediaTimeToMovieTime (sampleToTime (sttsBytes, sample), movieTimescale, mediaTimescale);
			if (log.isDebugEnabled()) {
				log.debug ("getStartTrakSamples: start offset in movie time recomputed at " + start[0]);
			}
		}
		// second pass--handle traks with no stss tables
		for (Integer idx : noStssTrakIndices) {
			i = idx;
			QTAtom trak = traks.get(i);
			long mediaTimescale = getMediaTimescaleFromTrak (trak);
			long start_media = movieTimeToMediaTime (start[0], movieTimescale, mediaTimescale);
			QTAtom stts = trak.getFirstSubatom (new String[] {"mdia", "minf", "stbl", "stts"});
			byte[] sttsBytes = stts.getContents (in);
			result[i] = timeToSample (sttsBytes, start_media);
			if (log.isDebugEnabled()) {
				log.debug ("getStartTrakSamples: trak with no stss, sample is " + result[i]);
			}
		}
		return result;
	}

	static class SttsTable {
		static class Entry {
			int sampleCount;
			int duration;
			public Entry (int count, int dur) {
				sampleCount = count;
				duration = dur;
			}
		}
		List <Entry> entries = new ArrayList <Entry> ();
		static final int kSttsTableEntrySize = 8;

		public int getSize ()
		{
			return 16 + entries.size() * kSttsTableEntrySize;
		}

		public void getContent (List <DataBlob> content)
		{
			byte[] bytes = new byte[getSize()];
			toBytes (bytes.length, bytes, 0);
			toBytes ("stts", bytes, 4);
			toBytes (0, bytes, 8);
			toBytes (entries.size(), bytes, 12);
			int i = 0;
			for (Entry entry : entries) {
				toBytes (entry.sampleCount, bytes, 16 + i * kSttsTableEntrySize);
				toBytes (entry.duration, bytes, 20 + i * kSttsTableEntrySize);
				i++;
			}
			content.add (new DataBlob (bytes));
		}
	}

	private SttsTable readSttsTable (QTAtom stts, long startSample)
		throws Exception
	{
		SttsTable result = new SttsTable();
		byte[] orig = stts.getContents (in);
		int i;
		int nEntries = (int) longFromBytes (orig, 4, 4);
		long nAccruedSamples = 0;
		long accruedTime = 0;
		for (i = 0; i < nEntries; i++) {
			long sampleCount = longFromBytes (orig, 8 + (i* SttsTable.kSttsTableEntrySize), 4);
			long sampleDuration = longFromBytes (orig, 12 + (i* SttsTable.kSttsTableEntrySize), 4);
			if (nAccruedSamples + sampleCount >= startSample) {
				if (nAccruedSamples < startSample) {
					sampleCount -= startSample - nAccruedSamples;
				}
				result.entries.add (new SttsTable.Entry((int) sampleCount, (int) sampleDuration));
			}
			nAccruedSamples += sampleCount;
			accruedTime += sampleDuration * sampleCount;
		}
		return result;
	}

	static class StssTable {
		List <Integer> entries = new ArrayList <Integer> ();
		public int getSize ()
		{
			return 16 + entries.size() * 4;
		}
		public void getContent (List <DataBlob> content)
		{
			byte[] bytes = new byte[getSize()];
			toBytes (bytes.length, bytes, 0);
			toBytes ("stss", bytes, 4);
			toBytes (0, bytes, 8);
			toBytes (entries.size(), bytes, 12);
			int i = 0;
			for (int entry : entries) {
				toBytes (entry, bytes, 16 + i * 4);
				i++;
			}
			content.add (new DataBlob (bytes));
		}
	}

	private StssTable readStssTable (QTAtom trak, int sampleNumber)
		throws Exception
	{
		QTAtom stss = trak.getFirstSubatom (new String[] {"mdia", "minf", "stbl", "stss"});
		if (null == stss) {
			return null;
		}
		StssTable result = new StssTable();
		int i;
		byte[] bytes = stss.getContents (in);
		int nEntries = (int) longFromBytes (bytes, 4, 4);
		for (i = 0; i < nEntries; i++) {
			int sample = (int) longFromBytes (bytes, (i*4) + 8, 4) - 1;
			if (sample >= sampleNumber) {
				result.entries.add (sample - sampleNumber + 1);
			}
		}
		return result;
	}

	static class StszTable {
		int size = 0;
		List <Integer> entries = new ArrayList <Integer> ();
		public int getSampleSize (int sampleIndex)
		{
			if (0 != size) {
				return size;
			}
			return entries.get (sampleIndex);
		}
		public int getSize ()
		{
			return 20 + entries.size() * 4;
		}

		public void getContent (List <DataBlob> content)
		{
			byte[] bytes = new byte[getSize()];
			toBytes (bytes.length, bytes, 0);
			toBytes ("stsz", bytes, 4);
			toBytes (0, bytes, 8);
			toBytes (size, bytes, 12);
			toBytes (entries.size(), bytes, 16);
			int i = 0;
			for (int entry : entries) {
				toBytes (entry, bytes, 20 + i * 4);
				i++;
			}
			content.add (new DataBlob (bytes));
		}
	}

	private StszTable readStszTable (QTAtom trak, int sampleNumber)
		throws Exception
	{
		StszTable result = new StszTable();
		int i;
		QTAtom stsz = trak.getFirstSubatom (new String[] {"mdia", "minf", "stbl", "stsz"});
		byte[] bytes = stsz.getContents (in);

		result.size = (int) longFromBytes (bytes, 4, 4);
		if (0 == result.size) { // use table
			int nEntries = (int) longFromBytes (bytes, 8, 4);
			for (i = sampleNumber; i < nEntries; i++) {
				int size = (int) longFromBytes (bytes, (i*4) + 12, 4);
				result.entries.add (size);
			}
		}
		return result;
	}

	static class ChunkTable {
		boolean isCo64 = false;

		static class Entry {
			int nSamples;
			int sampleDescription;
			long offset;
		}
		List <Entry> entries = new ArrayList <Entry> ();
		static final int kSampleToChunkEntrySize = 12;

		/**
		 * Returns the size of the chunk offset table if it were pushed out to a stco/co64 atom.
		 * 
		 * @return size
		 */
		public int getChunkOffsetTableSize ()
		{
			return 16 + (entries.size() * (isCo64?8:4));
		}

		public void getChunkOffsetContent (List <DataBlob> content)
		{
			byte[] bytes = new byte[getChunkOffsetTableSize()];
			toBytes (bytes.length, bytes, 0);
			toBytes (isCo64 ? "co64" : "stco", bytes, 4);
			toBytes (0, bytes, 8);
			toBytes (entries.size(), bytes, 12);
			int i = 0;
			for (Entry entry : entries) {
				if (isCo64) {
					toBytes (entry.offset, bytes, (i*8) + 16);
				}
				else {
					toBytes ((int) entry.offset, bytes, (i*4) + 16);
				}
				i++;
			}
			content.add (new DataBlob (bytes));
		}

		/**
		 * Returns the size of the stsc table if it were pushed out to a stsc atom.
		 * 
		 * @return size
		 */
		public int getSampleToChunkTableSize ()
		{
			int result = 16; // for atom header, version, nentries
			Entry lastEntry = null;
			for (Entry entry : entries) {
				if (null != lastEntry) {
					if (lastEntry.nSamples != entry.nSamples || lastEntry.sampleDescription != entry.sampleDescription) {
						result += kSampleToChunkEntrySize;
					}
				}
				else { // always first entry
					result += kSampleToChunkEntrySize;
				}
				lastEntry = entry;
			}
			return result;
		}

		public void getSampleToChunkContent (List <DataBlob> content)
		{
			byte[] bytes = new byte[getSampleToChunkTableSize()];
			toBytes (bytes.length, bytes, 0);
			toBytes ("stsc", bytes, 4);
			toBytes (0, bytes, 8);
			toBytes ((bytes.length - 16) / kSampleToChunkEntrySize, bytes, 12);
			Entry lastEntry = null;
			int runningChunkNumber = 1;
			int byteIndex = 16;
			for (Entry entry : entries) {
				if (null == lastEntry ||
					(lastEntry.nSamples != entry.nSamples || lastEntry.sampleDescription != entry.sampleDescription)) {
					toBytes (runningChunkNumber, bytes, byteIndex);
					toBytes (entry.nSamples, bytes, byteIndex + 4);
					toBytes (entry.sampleDescription, bytes, byteIndex + 8);
					byteIndex += kSampleToChunkEntrySize;
				}
				lastEntry = entry;
				runningChunkNumber++;
			}
			content.add (new DataBlob (bytes));
		}
	}

	/**
	 * Reads the chunk offset and sample-to-chunk tables into a ChunkTable, dropping the chunks
	 * before the start sample and adjusting the offset of the first remaining chunk.
	 * 
	 * @param isCo64
	 * @param stco
	 * @param stsc
	 * @param startSample
	 * @param sampleSizeTable
	 * @return a ChunkTable object
	 * @throws Exception
	 */
	static ChunkTable readChunkTable (boolean isCo64, byte[] stco, byte[] stsc, int startSample, StszTable sampleSizeTable)
		throws Exception
	{
		ChunkTable result = new ChunkTable();
		result.isCo64 = isCo64;
		int offsetSize = isCo64 ? 8 : 4;
		int i;
		byte[] bytes = stco;
		int nEntries = (int) longFromBytes (bytes, 4, 4);
		if (log.isDebugEnabled()) {
			log.debug ("readChunkTable: number of chunk offsets is " + nEntries);
		}
		for (i = 0; i < nEntries; i++) {
			long offset = longFromBytes (bytes, (i*offsetSize) + 8, offsetSize);
			ChunkTable.Entry entry = new ChunkTable.Entry();
			entry.offset = offset;
			result.entries.add (entry);
		}
		byte[] stscBytes = stsc;
		int nStscEntries = (int) longFromBytes (stscBytes, 4, 4);
		for (i = 0; i < nStscEntries; i++) { // read stsc table
			int chunkNumber = (int) longFromBytes (stscBytes, (i*12) + 8, 4);
			int samplesPerChunk = (int) longFromBytes (stscBytes, (i*12) + 12, 4);
			int sampleDescription = (int) longFromBytes (stscBytes, (i*12) + 16, 4);
			int nextChunkNumber = 0;
			if (i+1 < nStscEntries) { // not last one
				nextChunkNumber = (int) longFromBytes (stscBytes, (i*12) + 20, 4);
			}
			while (chunkNumber != nextChunkNumber && chunkNumber <= result.entries.size()) {
				ChunkTable.Entry entry = result.entries.get(chunkNumber - 1);
				entry.nSamples = samplesPerChunk;
				entry.sampleDescription = sampleDescription;
				chunkNumber++;
			}
		}
		List <ChunkTable.Entry> modified = new ArrayList <ChunkTable.Entry> ();
		int sampleNumber = 0;
		boolean foundFirstChunk = false;
		for (ChunkTable.Entry entry : result.entries) { // eliminate preceding chunks, adjusting off of first one that is included
			if (true == foundFirstChunk) {
				modified.add (entry);
			}
			else if (sampleNumber + entry.nSamples > startSample) {
				foundFirstChunk = true;
				// adjust chunk offset
				int samplesToRemove = startSample - sampleNumber;
				long offsetAdjustment = 0;
				for (i = 0; i < samplesToRemove; i++) {
					offsetAdjustment += sampleSizeTable.getSampleSize (sampleNumber + i);
				}
				entry.nSamples -= samplesToRemove;
				entry.offset += offsetAdjustment;
				modified.add (entry);
			}
			sampleNumber += entry.nSamples;
		}
		result.entries = modified;
		return result;
	}

	/**
	 * Returns the chunk offset and sample-to-chunk tables of trak.
	 * 
	 * @param trak
	 * @param startSample
	 * @return a ChunkTable
	 * @throws Exception
	 */
	private ChunkTable readChunkTable (QTAtom trak, int startSample, StszTable sampleSizeTable)
		throws Exception
	{
		boolean isCo64 = false;
		QTAtom co64 = trak.getFirstSubatom (new String[] {"mdia", "minf", "stbl", "co64"});
		if (null != co64) {
			isCo64 = true;
		}
		else {
			co64 = trak.getFirstSubatom (new String[] {"mdia", "minf", "stbl", "stco"});
		}
		QTAtom stsc = trak.getFirstSubatom (new String[] {"mdia", "minf", "stbl", "stsc"});
		return readChunkTable (isCo64, co64.getContents (in), stsc.getContents (in), startSample, sampleSizeTable);
	}


	static class CttsTable {
		static class TableEntry {
			int sampleCount;
			int sampleOffset;
		}
		List <TableEntry> entries = new ArrayList <TableEntry> ();
		public int getSize() {
			return 16 + entries.size() * 8;
		}
		public void getContent (List <DataBlob> content) {
			byte[] bytes = new byte[getSize()];
			toBytes (getSize(), bytes, 0);
			toBytes ("ctts", bytes, 4);
			toBytes (0, bytes, 8);
			toBytes (entries.size(), bytes, 12);
			int i = 0;
			for (TableEntry entry : entries) {
				toBytes (entry.sampleCount, bytes, (i * 8) + 16);
				toBytes (entry.sampleOffset, bytes, (i * 8) + 20);
				i++;
			}
			content.add (new DataBlob (bytes));
		}
	}

	/**
	 * Reads and adjusts a ctts atom table, given start offset.
	 * 
	 * @param ctts
	 * @param startSample
	 * @return a CttsTable
	 * @throws Exception
	 */
	private CttsTable readCttsTable (QTAtom ctts, long startSample)
		throws Exception
	{
		CttsTable result = new CttsTable();
		byte[] orig = ctts.getContents (in);
		int i;
		int nEntries = (int) longFromBytes (orig, 4, 4);
		int sampleCount;
		int runningSampleCount = 0;
		for (i = 0; i < nEntries; i++) {
			sampleCount = (int) longFromBytes (orig, (i*8)+8, 4);
			if (runningSampleCount > startSample) {
				CttsTable.TableEntry entry = new CttsTable.TableEntry();
				entry.sampleCount = sampleCount;
				entry.sampleOffset = (int) longFromBytes (orig, (i*8) + 12, 4);
				result.entries.add (entry);
			}
			else {
				runningSampleCount += sampleCount;
				if (runningSampleCount <= startSample) {
					continue;
				}
				sampleCount = (int) (runningSampleCount - startSample);
				CttsTable.TableEntry entry = new CttsTable.TableEntry();
				entry.sampleCount = sampleCount;
				entry.sampleOffset = (int) longFromBytes (orig, (i*8) + 12, 4);
				result.entries.add (entry);
			}
		}
		return result;
	}

	// sample table atoms that are rebuilt for the new start rather than copied from the original
	private static boolean isAdjustedSampleTableAtom (String atomId)
	{
		return  true == atomId.equals ("stts") ||
			true == atomId.equals ("stss") ||
			true == atomId.equals ("stsz") ||
			true == atomId.equals ("ctts") ||
			true == atomId.equals ("co64") ||
			true == atomId.equals ("stco") ||
			true == atomId.equals ("stsc");
	}

	static class SampleTable {
		List <QTAtom> refAtoms = new ArrayList <QTAtom> ();
		QTAtom original = null;

		SttsTable stts = null;
		ChunkTable chunkTable = null;
		StssTable stss = null;
		StszTable stsz = null;
		CttsTable ctts = null;

		public SampleTable (QTAtom sampleTableAtom)
		{
			original = sampleTableAtom;
			List <QTAtom> children = original.getChildren (null);
			for (QTAtom child : children) {
				if (false == isAdjustedSampleTableAtom (child.atomId)) {
					refAtoms.add (child);
				}
			}
		}

		/**
		 * Returns the size of the sample table and its content.
		 * 
		 * @return size
		 */
		public int getSize()
		{
			int result = kAtomHeaderSize;
			List <QTAtom> sampleTableChildren = original.getChildren (null);
			for (QTAtom child : sampleTableChildren) {
				if (true == isAdjustedSampleTableAtom (child.atomId)) {
					continue;
				}
				result += child.atomSize;
			}
			result += stts.getSize();
			if (null != stss) {
				result += stss.getSize();
			}
			result += stsz.getSize();
			if (null != ctts) {
				result += ctts.getSize();
			}
			result += chunkTable.getChunkOffsetTableSize();
			result += chunkTable.getSampleToChunkTableSize();
			return result;
		}

		/**
		 * Returns content in the form of a list of DataBlobs
		 * 
		 * @param in
		 * @param content
		 */
		public void getContent (RandomAccessFile in, List <DataBlob> content)
		{
			content.add (new DataBlob (makeAtomHeader ("stbl", getSize() - 8)));
			List <QTAtom> sampleTableChildren = original.getChildren (null);
			for (QTAtom child : sampleTableChildren) {
				if (true == isAdjustedSampleTableAtom (child.atomId)) {
					continue;
				}
				content.add (new DataBlob (in, child.filePosition, child.atomSize));
			}
			stts.getContent (content);
			if (null != stss) {
				stss.getContent (content);
			}
			stsz.getContent (content);
			if (null != ctts) {
				ctts.getContent (content);
			}
			chunkTable.getChunkOffsetContent (content);
			chunkTable.getSampleToChunkContent (content);
		}
	}

	static class MediaInfo {
		QTAtom original = null;
		List <QTAtom> refAtoms = new ArrayList <QTAtom> ();
		SampleTable stbl = null;
		public MediaInfo (QTAtom mediaInfoAtom)
		{
			original = mediaInfoAtom;
			List <QTAtom> children = original.getChildren (null);
			for (QTAtom child : children) {
				if (true == child.atomId.equals ("stbl")) {
					if (log.isDebugEnabled()) {
						log.debug ("MediaInfo(): instantiating SampleTable");
					}
					stbl = new SampleTable (child);
				}
				else {
					refAtoms.add (child);
				}
			}
		}

		/**
		 * Returns size of media information atom plus contents.
		 * 
		 * @return size
		 */
		public int getSize()
		{
			int result = kAtomHeaderSize;
			List <QTAtom> mediaInfoChildren = original.getChildren (null);
			for (QTAtom child : mediaInfoChildren) {
				if (true == child.atomId.equals ("stbl")) {
					continue;
				}
				result += child.atomSize;
			}
			result += stbl.getSize();
			return result;
		}

		public void getContent (RandomAccessFile in, List <DataBlob> content)
		{
			content.add (new DataBlob (makeAtomHeader ("minf", getSize() - 8)));
			List <QTAtom> mediaInfoChildren = original.getChildren (null);
			for (QTAtom child : mediaInfoChildren) {
				if (true == child.atomId.equals ("stbl")) {
					continue;
				}
				content.add (new DataBlob (in, child.filePosition, child.atomSize));
			}
			stbl.getContent (in, content);
		}
	}

	static class Media {
		// header fields
		QTAtom original = null;
		List <QTAtom> refAtoms = new ArrayList <QTAtom> ();
		long duration = 0;
		long timescale = 0;
		MediaInfo minf = null;
		public Media (QTAtom mediaAtom)
		{
			original = mediaAtom;
			List <QTAtom> children = original.getChildren (null);
			for (QTAtom child : children) {
				if (true == child.atomId.equals ("minf")) {
					if (log.isDebugEnabled()) {
						log.debug ("Media(): instantiating MediaInfo");
					}
					minf = new MediaInfo (child);
				}
				else {
					refAtoms.add (child);
				}
			}
		}

		/**
		 * Returns size of media atom plus contents.
		 * 
		 * @return size
		 */
		public int getSize()
		{
			int result = kAtomHeaderSize;
			List <QTAtom> mdiaChildren = original.getChildren (null);
			for (QTAtom child : mdiaChildren) {
				if (true == child.atomId.equals ("minf")) {
					continue;
				}
				result += child.atomSize;
			}
			result += minf.getSize();
			return result;
		}

		public void getContent (RandomAccessFile in, List <DataBlob> content)
			throws Exception
		{
			content.add (new DataBlob ( makeAtomHeader ("mdia", getSize() - 8))); // header
			List <QTAtom> mdiaChildren = original.getChildren (null);
			for (QTAtom child : mdiaChildren) {
				if (true == child.atomId.equals ("minf")) {
					continue;
				}
				if (true == child.atomId.equals ("mdhd")) {
					byte[] mdhdContent = child.getContents (in);
					setMediaDuration (mdhdContent, (int) duration);
					content.add ( new DataBlob ( makeAtomHeader (child.atomId, mdhdContent.length)));
					content.add (new DataBlob (mdhdContent));
				}
				else {
					content.add (new DataBlob (in, child.filePosition, child.atomSize));
				}
			}
			minf.getContent (in, content);
		}
	}

	static class Trak {
		QTAtom original = null;
		QTAtom tkhd = null;
		List <QTAtom> refAtoms = new ArrayList <QTAtom> ();
		long duration = 0;
		Media media = null;
		public Trak (QTAtom trakAtom, RandomAccessFile in)
			throws Exception
		{
			original = trakAtom;
			List <QTAtom> children = original.getChildren (null);
			for (QTAtom child : children) {
				if (true == child.atomId.equals ("tkhd")) {
					tkhd = child;
					byte[] tkhdBytes = tkhd.getContents (in);
					duration = longFromBytes (tkhdBytes, 20, 4);
				}
				else if (true == child.atomId.equals ("mdia")) {
					if (log.isDebugEnabled()) {
						log.debug ("Trak(): instantiating Media");
					}
					media = new Media (child);
				}
				else {
					refAtoms.add (child);
				}
			}
		}

		/**
		 * Returns size of trak atom plus associated contents.
		 * 
		 * @return size
		 */
		public int getSize ()
		{
			int result = kAtomHeaderSize;
			List <QTAtom> trakChildren = original.getChildren (null);
			for (QTAtom child : trakChildren) {
				if (true == child.atomId.equals ("mdia")) {
					continue;
				}
				result += child.atomSize;
			}
			result += media.getSize();
			return result;
		}

		public void getContent (RandomAccessFile in, List <DataBlob> content)
			throws Exception
		{
			content.add (new DataBlob (makeAtomHeader ("trak", getSize() - 8))); // header
			List <QTAtom> trakChildren = original.getChildren (null);
			for (QTAtom child : trakChildren) {
				if (true == child.atomId.equals ("mdia")) {
					continue;
				}
				if (true == child.atomId.equals ("tkhd")) {
					byte[] tkhdContents = child.getContents (in);
					toBytes ((int) duration, tkhdContents, 20);
					content.add (new DataBlob (makeAtomHeader ("tkhd", tkhdContents.length)));
					content.add (new DataBlob (tkhdContents));
				}
				else {
					content.add (new DataBlob (in, child.filePosition, child.atomSize));
				}
			}
			media.getContent (in, content);
			int newContentSize = 0;
			for (DataBlob db : content) {
				newContentSize += db.byteSize();
			}
		}
	}

	/**
	 * Returns traks after adjustment by start sample.
	 * 
	 * @param atoms
	 * @param startSamples
	 * @return traks
	 * @throws Exception
	 */
	private List <Trak> getTraksFromStartSamples (List <QTAtom> atoms, long[] startSamples)
		throws Exception
	{
		List <Trak> result = new ArrayList <Trak> ();
		int i;
		for (i = 0; i < atoms.size(); i++) {
			QTAtom oldTrak = atoms.get(i);
			Trak trak = new Trak (oldTrak, in);
			QTAtom stts = oldTrak.getFirstSubatom (new String[] {"mdia", "minf", "stbl", "stts"});
			if (null != stts) {
				trak.media.minf.stbl.stts = readSttsTable (stts, startSamples[i]);
			}
			QTAtom ctts = oldTrak.getFirstSubatom (new String[] {"mdia", "minf", "stbl", "ctts"});
			if (null != ctts) {
				trak.media.minf.stbl.ctts = readCttsTable (ctts, startSamples[i]);
			}
			trak.media.minf.stbl.stsz = readStszTable (oldTrak, (int) startSamples[i]);
			trak.media.minf.stbl.chunkTable = readChunkTable (oldTrak, (int) startSamples[i], trak.media.minf.stbl.stsz);
			trak.media.minf.stbl.stss = readStssTable (oldTrak, (int) startSamples[i]);
			result.add (trak);
		}
		return result;
	}

	/**
	 * Returns a generic atom header as a byte array.
	 * 
	 * @param atomId
	 * @param contentSize
	 * @return atom header
	 */
	private static byte[] makeAtomHeader (String atomId, long contentSize)
	{
		boolean k64bitSize = (contentSize + kAtomHeaderSize) >= 0x8FFFFFFFL;
		byte[] bytes = null;
		if (k64bitSize) {
			bytes = new byte[16];
			toBytes (1, bytes, 0);
		}
		else {
			bytes = new byte[8];
			toBytes ((int) contentSize + kAtomHeaderSize, bytes, 0);
		}
		int i;
		for (i = 0; i < 4; i++) {
			bytes[i+4] = (byte) atomId.charAt(i);
		}
		if (k64bitSize) {
			toBytes (contentSize + 16, bytes, 8);
		}
		return bytes;
	}

	/**
	 * Returns the offset of the unadjusted first chunk in the timeline.  Doesn't really matter which trak,
	 * it's the least.
	 * 
	 * @param traks
	 * @return offset of first chunk
	 */
	private static long getLeastOffset (List <Trak> traks)
	{
		long least = -1;
		for (Trak trak : traks) {
			ChunkTable chunkTable = trak.media.minf.stbl.chunkTable;
			if (0 == chunkTable.entries.size()) {
				continue;
			}
			if (least < 0 || least > chunkTable.entries.get(0).offset) {
				least = chunkTable.entries.get(0).offset;
			}
		}
		return least;
	}

	/**
	 * Returns a moov atom after adjustment by start offset and/or sample.
	 * 
	 * @param oldMoov
	 * @param newStartTime
	 * @param newTraks
	 * @param extraBytesToMovieData
	 * @return adjusted moov
	 * @throws Exception
	 */
	private List <DataBlob> makeNewMoov (QTAtom oldMoov, long newStartTime, List <Trak> newTraks, long extraBytesToMovieData)
		throws Exception
	{
		List <DataBlob> result = new ArrayList <DataBlob> ();
		// compute old children size (moov header plus contents)
		int moovContentSize = 0;
		List <QTAtom> children = oldMoov.getChildren (null);
		for (QTAtom child : children) {
			if (true == child.atomId.equals ("trak")) {
				continue;
			}
			moovContentSize += child.atomSize;
		}
		// accumulate new traks into moov children size
		for (Trak trak : newTraks) {
			moovContentSize += trak.getSize();
		}
		byte[] moovHeader = makeAtomHeader ("moov", moovContentSize);
		long firstChunkOffset = moovHeader.length + moovContentSize + extraBytesToMovieData;
		// now that we have the size, lets shift the offsets by the decrease amount (new first chunk offset vs old)
		//	(be pretty safe by taking the least (i.e., first chunk) of the offsets from the traks)
		long least = getLeastOffset (newTraks);
		if (least >= 0) {
			// apply delta
			long offsetAdjustment = least - firstChunkOffset;
			for (Trak trak : newTraks) {
				ChunkTable chunkTable = trak.media.minf.stbl.chunkTable;
				if (0 == chunkTable.entries.size()) {
					continue;
				}
				for (ChunkTable.Entry entry : chunkTable.entries) {
					entry.offset -= offsetAdjustment;
				}
			}
		}
		result.add (new DataBlob (moovHeader));
		for (QTAtom child : children) {
			if (true == child.atomId.equals ("trak")) {
				continue;
			}
			if (true == child.atomId.equals ("mvhd")) {
				long duration = getMovieDuration (oldMoov);
				if (duration >= newStartTime) {
					duration -= newStartTime;
				}
				byte[] bytes = new byte[(int) child.atomSize];
				in.seek (child.filePosition);
				in.readFully (bytes);
				toBytes ((int) duration, bytes, 24);
				result.add (new DataBlob (bytes));
			}
			else {
				result.add (new DataBlob (in, child.filePosition, child.atomSize));
			}
		}
		for (Trak trak : newTraks) {
			trak.getContent (in, result);
		}
		return result;
	}


	/**
	 * Streams movie repackaged to start at a given offset.
	 * 
	 * @param pathToOriginal
	 * @param timeOffset
	 * @param os
	 * @throws Exception
	 */
	public static void stream (String pathToOriginal, double timeOffset, OutputStream os)
		throws Exception
	{
		List <DataBlob> blobs = getMovieAsBlobs (pathToOriginal, timeOffset);
		for (DataBlob blob : blobs) {
			blob.write (os);
		}
	}

	public static List <DataBlob> getMovieAsBlobs (String pathToOriginal, double timeOffset)
		throws Exception
	{
		StreamVideo sv = new StreamVideo ();
		sv.setSource (pathToOriginal);
		List <QTAtom> atoms = sv.findAtoms (null, null, -1);

		QTAtom moov = null;
		QTAtom ftyp = null;
		for (QTAtom atom : atoms) {
			if (log.isDebugEnabled()) {
				log.debug ("got top level atom " + atom.atomId);
			}
			if (true == atom.atomId.equals ("moov") && null == moov) {
				moov = atom;
			}
			else if (true == atom.atomId.equals ("ftyp")) {
				ftyp = atom;
			}
		}

		long movieTimescale = sv.getMovieTimescale (moov);
		long newMovieStartTime = (long) ((timeOffset * (double) movieTimescale) + .5);
		if (log.isDebugEnabled()) {
			log.debug ("start offset in movie time is " + newMovieStartTime);
		}

		long[] movieStartTimeArg = new long[1];
		movieStartTimeArg[0] = newMovieStartTime;
		long[] trakStartSamples = sv.getStartTrakSamples (moov, movieStartTimeArg);
		newMovieStartTime = movieStartTimeArg[0];

		List <QTAtom> oldTraks = moov.getChildren ("trak");
		List <Trak> newTraks = sv.getTraksFromStartSamples (oldTraks, trakStartSamples);

		for (Trak trak : newTraks) {
			trak.duration -= newMovieStartTime;
			trak.media.duration = sv.getMediaDurationFromTrak (trak.original);
			trak.media.timescale = sv.getMediaTimescaleFromTrak (trak.original);
			long newMediaStartTime = newMovieStartTime * trak.media.timescale / movieTimescale;
			trak.media.duration -= newMediaStartTime;
		}

		QTAtom mdat = null;
		long leastOffset = getLeastOffset (newTraks);
		for (QTAtom atom : atoms) {
			if (true == atom.atomId.equals ("mdat")) {
				if (leastOffset >= atom.filePosition &&
					leastOffset < atom.filePosition + atom.atomSize) {
					mdat = atom;
					break;
				}
			}
		}
		if (null == mdat) {
			throw new Exception ("no mdat atom found that contains offset " + leastOffset);
		}

		long mdatContentSize = (mdat.filePosition + mdat.atomSize) - leastOffset;
		byte[] mdatHeader = makeAtomHeader ("mdat", mdatContentSize);

		byte[] free_data = new byte[] {
			0, 0, 0, 42,
			'f','r','e','e','v','i','d','e','o',' ','s','e','r','v','e','d',' ','b','y',' ','A','c','m','e',' ','M','e','d','i','a',' ','L','i','b','r','a','r','y'
		};

		byte[] ftypBytes = null;
		if (null == ftyp) {
			ftypBytes = new byte[] {
				0, 0, 0, 28, 102, 116, 121, 112, 105, 115, 111, 109, 0, 0, 2, 0,
				105, 115, 111, 109, 105, 115, 111, 50, 109, 112, 52, 49
  			};
		}
		long ftypSize = (null != ftyp) ? ftyp.atomSize : ftypBytes.length;
		long extraBytesBeforeContent = ftypSize + mdat.headerSize + free_data.length;
		List <DataBlob> blobs = sv.makeNewMoov (moov, newMovieStartTime, newTraks, extraBytesBeforeContent);

		DataBlob ftypBlob = (null == ftyp) ? new DataBlob (ftypBytes) : new DataBlob (sv.getInput(), ftyp.filePosition, ftyp.atomSize);
		blobs.add (0, ftypBlob);
		blobs.add (new DataBlob (free_data));
		blobs.add (new DataBlob (mdatHeader));
		blobs.add (new DataBlob (sv.getInput(), leastOffset, mdatContentSize));

		return blobs;
	}

}
