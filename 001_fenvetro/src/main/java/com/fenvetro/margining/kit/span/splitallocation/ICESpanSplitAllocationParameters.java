package com.fenvetro.margining.kit.span.splitallocation;

import com.fenvetro.io.IOUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * This class contains custom parameters of split allocation.
 * It is represented by a collection of {@link ICESpanSplitAllocationRecord records}, where each record
 * contains both an original position and its mapped version with the position's delta.
 * Records MAY NOT intersect.
 */
public class ICESpanSplitAllocationParameters implements Serializable {
	/**
	 * Changing this breaks reading of streams written with the current value.
	 */
	private static final long serialVersionUID = -4854476678828830031L;

	/**
	 * Chooses which side of a record, original or mapped, supplies the contract code that
	 * mapByContractCode groups by.
	 */
	private enum PositionType {
		ORIGINAL {
			@Override
			public ICESpanSplitAllocationPosition getPosition(ICESpanSplitAllocationRecord record) {
				return record.getOriginalPosition();
			}
		},
		MAPPED {
			@Override
			public ICESpanSplitAllocationPosition getPosition(ICESpanSplitAllocationRecord record) {
				return record.getMappedPosition();
			}
		};
		public abstract ICESpanSplitAllocationPosition getPosition(ICESpanSplitAllocationRecord record);
	}

	/**
	 * All state is transient. The custom writeObject and readObject stream only the records list,
	 * and readResolve rebuilds both maps from it.
	 */
	private transient Map<String, List<ICESpanSplitAllocationRecord>> recordsByOriginalContractCode;
	private transient Map<String, List<ICESpanSplitAllocationRecord>> recordsByMappedContractCode;
	private transient ArrayList<ICESpanSplitAllocationRecord> records;

	public ICESpanSplitAllocationParameters() {
		// Needed for serialization
	}

	public ICESpanSplitAllocationParameters(Collection<ICESpanSplitAllocationRecord> records) {
		// The collection is copied into a new list, so later changes to the caller's collection do
		// not reach this object. The records themselves are shared, not copied.
		this.records = new ArrayList<ICESpanSplitAllocationRecord>(records);
		init();
	}

	private void init() {
		// A null list comes from the default constructor or from a stream that wrote size -1. It
		// becomes empty so the maps and getRecords never see null.
		if (records == null) {
			records = new ArrayList<ICESpanSplitAllocationRecord>();
		}
		recordsByOriginalContractCode = Collections.unmodifiableMap(mapByContractCode(PositionType.ORIGINAL, records));
		recordsByMappedContractCode = Collections.unmodifiableMap(mapByContractCode(PositionType.MAPPED, records));
	}

	/**
	 * Returns mapping of records with original position to their original contract's code.
	 * The keys in the map can have several records as values.
	 *
	 * The returned map is read-only.
	 */
	public Map<String, List<ICESpanSplitAllocationRecord>> getRecordsByOriginalContractCode() {
		return recordsByOriginalContractCode;
	}

	/**
	 * Returns mapping of records with mapped position to their mapped contract's code.
	 * The keys in the map can have several records as values.
	 *
	 * The returned map is read-only.
	 */
	public Map<String, List<ICESpanSplitAllocationRecord>> getRecordsByMappedContractCode() {
		return recordsByMappedContractCode;
	}

	/**
	 * Returns list of all records (that were used in constructing this object).
	 *
	 * The returned collection is read-only.
	 */
	public List<ICESpanSplitAllocationRecord> getRecords() {
		return Collections.unmodifiableList(records);
	}

	/**
	 * Returns a merge of {@code this} and another {@link ICESpanSplitAllocationParameters} instance.
	 */
	public ICESpanSplitAllocationParameters merge(ICESpanSplitAllocationParameters that) {
		// The result follows set order, not the order of either input. Duplicate records already
		// inside this object collapse silently.
		Collection<ICESpanSplitAllocationRecord> newSplitAllocationRecords = new HashSet<ICESpanSplitAllocationRecord>();

		for (Map.Entry<String, List<ICESpanSplitAllocationRecord>> e : recordsByOriginalContractCode.entrySet()) {
			newSplitAllocationRecords.addAll(e.getValue());
		}
		for (Map.Entry<String, List<ICESpanSplitAllocationRecord>> e : that.recordsByOriginalContractCode.entrySet()) {
			for (ICESpanSplitAllocationRecord record : e.getValue()) {
				// A record of that which is already present here fails the whole merge. Records do
				// not override equals, so only the same instance triggers this.
				if (!newSplitAllocationRecords.add(record)) {
					throw new IllegalArgumentException("Span parameters intersect for " + record + " split allocation record.");
				}
			}
		}
		return new ICESpanSplitAllocationParameters(newSplitAllocationRecords);
	}

	private static Map<String, List<ICESpanSplitAllocationRecord>> mapByContractCode(
		PositionType positionType, Collection<ICESpanSplitAllocationRecord> records)
	{
		// Each list keeps the order of the input records, and a contract code shared by several
		// records lists all of them. A null record, or a record without a position on this side, is
		// left out of the map.
		Map<String, List<ICESpanSplitAllocationRecord>> result = new HashMap<String, List<ICESpanSplitAllocationRecord>>();
		for (ICESpanSplitAllocationRecord record : records) {
			if (record == null || positionType.getPosition(record) == null)
				continue;
			String originalContractCode = positionType.getPosition(record).getContractCode();
			List<ICESpanSplitAllocationRecord> list = result.get(originalContractCode);
			if (list == null) {
				list = new ArrayList<ICESpanSplitAllocationRecord>();
				result.put(originalContractCode, list);
			}
			list.add(record);
		}
		return result;
	}

	/**
	 * Runs after readObject has filled records, so the maps are built from the deserialized list.
	 */
	protected Object readResolve() throws ObjectStreamException {
		init();
		return this;
	}

	public static void writeContents(ObjectOutputStream out, ICESpanSplitAllocationParameters self) throws IOException {
		// List records
		if (self.records != null) {
			// Format is a compact count, or -1 for a null list. Each element then has a marker
			// byte: 0 followed by the inline record, or -1 for null.
			IOUtil.writeCompactInt(out, self.records.size());
			for (ICESpanSplitAllocationRecord recordElem : self.records) {
				if (recordElem != null) {
					out.writeByte(0);
					ICESpanSplitAllocationRecord.writeInline(out, recordElem, true);
				} else {
					out.writeByte(-1);
				}
			}
		} else {
			IOUtil.writeCompactInt(out, -1);
		}
	}

	@SuppressWarnings({"ForLoopReplaceableByForEach", "ReplaceNullCheck"})
	private void writeObject(ObjectOutputStream out) throws IOException {
		ICESpanSplitAllocationParameters.writeContents(out, this);
	}

	public static void writeInline(ObjectOutputStream out, ICESpanSplitAllocationParameters self, boolean checkClass) throws IOException {
		// Only this class's fields are written and the reader always creates this exact class, so
		// a subclass would lose its extra state.
		if (checkClass && ICESpanSplitAllocationParameters.class != self.getClass()) {
			throw new UnsupportedOperationException("EGEN: Error: attempt of subclass inlining.");
		}
		writeContents(out, self);
	}

	public static void readContents(ObjectInputStream in, ICESpanSplitAllocationParameters self) throws IOException, ClassNotFoundException {
		// List records
		int recordsSize = IOUtil.readCompactInt(in);
		if (recordsSize != -1) {
			self.records = new java.util.ArrayList<ICESpanSplitAllocationRecord>();
			for (int recordsIndex = 0; recordsIndex < recordsSize; recordsIndex++) {
				ICESpanSplitAllocationRecord recordElem = null;
				// Any marker other than -1 counts as present, which matches the 0 the writer
				// emits.
				if (in.readByte() != -1) {
					recordElem = new ICESpanSplitAllocationRecord();
					ICESpanSplitAllocationRecord.readInline(in, recordElem);
				} else {
					recordElem = null;
				}
				self.records.add(recordElem);
			}
		} else {
			// Later on init() will fill it in
		}
	}

	@SuppressWarnings("ReplaceNullCheck")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		ICESpanSplitAllocationParameters.readContents(in, this);
	}

	public static void readInline(ObjectInputStream in, ICESpanSplitAllocationParameters self) throws IOException, ClassNotFoundException {
		readContents(in, self);
	}

	private static long prepareFlags(ICESpanSplitAllocationParameters self) {
		long flags = 0L;
		return flags;
	}
}
