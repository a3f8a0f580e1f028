/*
 * Splits an options position, a single order, or a position together with a set of working orders
 * into margining atoms (spreads, covered and naked legs, and the underlying), then reports margin,
 * BP effect, equity and DTBP effect from the resulting dissection. Each regroup call copies the
 * parameters and pricing and imports the composite's options and underlying into reusable arrays.
 * regroupImpl then applies atom builders in a fixed priority order, optionally after a simplex
 * pass that selects spreads; every applied atom consumes working quantities and is appended to the
 * dissection. For order collections, preprocessOrders links replacements, groups and triggers into
 * clusters, precomputes each order's own effect and sizes a try zone. A combinator then executes
 * every allowed combination of try-zone orders on a trade stack that is rolled forward and back,
 * keeping the worst combination. Callers make one regroup call followed by one clearing result
 * getter.
 */
package com.fenvetro.margining.impl;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginableInstrument;
import com.fenvetro.margining.MarginableInstrumentType;
import com.fenvetro.margining.MarginableOrder;
import com.fenvetro.margining.MarginablePosition;
import com.fenvetro.margining.MarginablePricing;
import com.fenvetro.margining.MarginableQuantitiesAccumulator;
import com.fenvetro.margining.Margining;
import com.fenvetro.margining.MarginingAtom;
import com.fenvetro.margining.MarginingBPNumber;
import com.fenvetro.margining.MarginingParameters;
import com.fenvetro.margining.MarginingResult;
import com.fenvetro.margining.MarginingResultType;
import com.fenvetro.margining.MarginingUtil;
import com.fenvetro.margining.kit.MarginableMappingFactory;
import com.fenvetro.margining.kit.MarginablePricingFactory;
import com.fenvetro.margining.kit.MarginableQuantitiesFactory;
import com.fenvetro.margining.kit.MarginingAtomBase;
import com.fenvetro.margining.kit.MarginingDissectionFactory;
import com.fenvetro.margining.kit.MarginingDissectionValue;
import com.fenvetro.margining.kit.MarginingParametersFactory;
import com.fenvetro.margining.kit.MarginingPolynomialFactory;
import com.fenvetro.margining.kit.MarginingPolynomialValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Regroups an options position (see {@link #regroupPosition}), a single order (see {@link #regroupOrder})
 * or a position together with a collection of orders (see {@link #regroupCollection} and
 * {@link #regroupCollectionDTBP}) into margining atoms (spreads, covered positions, single legs and
 * underlying positions) and computes the resulting margin, BP effect and DTBP effect.
 * <p>
 * For a collection of orders the combination of orders with the worst BP effect is taken.
 */
public final class MarginingImpl extends Margining {

	/**
	 * Upper bound on the try-zone size: combinations are encoded as int bit masks built with 1 <<
	 * i, so at most 32 orders can carry their own bit.
	 */
	private static final int MAX_ORDER_TRY_LIMIT = 32;
	/**
	 * The combinator is given MAX_COMBO_COUNT + 1 as its limit, so a count above this value shows
	 * that a candidate try zone is too large.
	 */
	private static final int MAX_COMBO_COUNT = 128;

	/**
	 * Shared zero-length arrays; ensureOrdersCapacity and ensureOptionsCapacity replace them on
	 * the first call that needs room.
	 */
	private static final OrderRef[] EMPTY_ORDERS = new OrderRef[0];
	private static final OptionRef[] EMPTY_OPTIONS = new OptionRef[0];

	/**
	 * The cap also bounds the spread count in regroupSpreads: max_spreads =
	 * MAXIMUM_SIMPLEX_TABLE_SIZE / (n + 1) - 1 keeps m * (n + 1) at or below it, so a requested
	 * table size never exceeds the cap.
	 */
	private static final int MAXIMUM_SIMPLEX_TABLE_SIZE = 1000000; // about 8 Mb is extended in 2 times step
	/**
	 * When this count is reached, the loop stops and the current basis and its column-0 values are
	 * applied as they stand.
	 */
	private static final int MAXIMUM_ITERATIONS_COUNT = 2000;      // limit for Simplex Method iteration count

	/**
	 * A single preallocated instance thrown by addIfValid and caught in regroupSpreads; its
	 * constructor empties the stack trace, so each throw allocates nothing.
	 */
	private static final TooManySpreadsException TOO_MANY_SPREAD_EXCEPTION = new TooManySpreadsException();

	/**
	 * Passed to every atom, pricing and dissection call that needs coerced strikes.
	 */
	private final CoercedStrikeCalculator coercedStrikeCalculator;

	public MarginingImpl(CoercedStrikeCalculator coercedStrikeCalculator) {
		this.coercedStrikeCalculator = coercedStrikeCalculator;
	}

	/**
	 * Runs in OBP mode: it copies parameters, pricing and position quantities, imports options and
	 * the underlying from the position (which also sets mapping), and regroups everything into
	 * dissection. The result is read with one clearing getter.
	 */
	@Override
	public Margining regroupPosition(MarginingParameters param, MarginablePricing pricing, MarginablePosition position) {
		mode = MarginingMode.OBP;
		this.param.assign(param);
		this.pricing.assign(pricing);
		this.quantities.assign(position);

		dissection.init(param);
		importOptions(position);
		regroupImpl();
		return this;
	}

	@Override
	public Margining regroupOrder(MarginingParameters param, MarginablePricing pricing, MarginableOrder order) {
		mode = MarginingMode.OBP;
		this.param.assign(param);
		this.pricing.assign(pricing);
		this.quantities.assign(order, order.getWorkingFraction());

		dissection.init(param);
		// When the order yields no quantities, options are not imported and no atoms are applied,
		// so the dissection stays as init left it.
		if (!quantities.isEmpty()) {
			importOptions(order);
			// The order cost atom enters the dissection before the legs are regrouped; apply(atom)
			// sizes it with getMaxQuantity against the quantities just loaded from the order.
			apply(MarginingUtil.createOrderCostAtom(order, mapping, coercedStrikeCalculator, false));
			regroupImpl();
		}
		return this;
	}

	@Override
	public Margining regroupCollection(MarginingParameters param, MarginableComposite mapping, MarginablePricing pricing,
									   MarginablePosition position, Collection orders) {
		// The check runs before any field is touched, so a mismatch leaves the previous state
		// unchanged.
		if (!MarginingUtil.isEqual(mapping.getUnderlyingSymbol(), position.getUnderlyingSymbol()))
			throw new IllegalArgumentException("Mapping and position are for different underlyings.");

		mode = MarginingMode.OBP;
		this.param.assign(param);
		this.pricing.assign(pricing);

		// importOptions assigns this.mapping, which importOrders reads for its symbol check, so it
		// must run first.
		importOptions(mapping);
		importOrders(orders);
		preprocessOrders();

		// Position quantities are loaded only after preprocessOrders, because preprocessing reuses
		// quantities and zeroes them for each order's own effect.
		this.quantities.initMapped(this.mapping, position, position, 1.0);
		regroupCollectionImpl();
		return this;
	}

	/**
	 * Any type other than DISSECTION, null included, yields the polynomial.
	 */
	@Override
	public MarginingResult getResult(MarginingResultType type) {
		return type == MarginingResultType.DISSECTION ? getDissection() : getPolynomial();
	}

	@Override
	public MarginingPolynomialValue getPolynomial() {
		// The value is taken before clearResult, which clears the dissection and mapping it is
		// computed from.
		MarginingPolynomialValue result = this.dissection.getPolynomialValue(pricing, mapping, coercedStrikeCalculator);
		// clearResult throws IllegalStateException unless the last regroup ran in OBP mode, then
		// resets mode to NO_RESULT, so a second getter call without a new regroup throws.
		clearResult(MarginingMode.OBP);
		return result;
	}

	@Override
	public MarginingDissectionValue getDissection() {
		MarginingDissectionValue result = this.dissection.value();
		clearResult(MarginingMode.OBP);
		return result;
	}

	@Override
	public double getBPEffect() {
		// Same pattern as getPolynomial: compute from dissection first, then end the OBP session.
		double result = this.dissection.getBPEffect(pricing, mapping, coercedStrikeCalculator);
		clearResult(MarginingMode.OBP);
		return result;
	}

	@Override
	public double getMargin() {
		double result = this.dissection.getMargin(pricing, mapping, coercedStrikeCalculator);
		clearResult(MarginingMode.OBP);
		return result;
	}

	@Override
	public double getEquity() {
		double result = this.dissection.getEquity(pricing, mapping, coercedStrikeCalculator);
		clearResult(MarginingMode.OBP);
		return result;
	}

	@Override
	public double getLiquidationThreshold() {
		double result = this.dissection.getLiquidationThreshold(pricing, mapping, coercedStrikeCalculator);
		clearResult(MarginingMode.OBP);
		return result;
	}

	/**
	 * Same flow as regroupCollection, but in DTBP mode: combinations come from
	 * TranspositionsCombinator, and effects accumulate into dt_polynomial instead of the worst
	 * dissection.
	 */
	@Override
	public Margining regroupCollectionDTBP(MarginingParameters param, MarginableComposite mapping,
					   MarginablePricing pricing, MarginablePosition position, Collection orders) {
		mode = MarginingMode.DTBP;
		this.param.assign(param);
		this.pricing.assign(pricing);

		importOptions(mapping);
		importOrders(orders);
		preprocessOrders();

		this.quantities.initMapped(this.mapping, position, position, 1.0);
		regroupCollectionImpl();
		return this;
	}

	@Override
	public double getDTBPEffect() {
		// Reads dt_polynomial, which regroupCollectionDTBP filled; clearResult throws unless the
		// mode is DTBP.
		double result = this.dt_polynomial.getBPEffect(pricing, mapping, coercedStrikeCalculator);
		clearResult(MarginingMode.DTBP);
		return result;
	}

	@Override
	public MarginingPolynomialValue getDTPolynomial() {
		MarginingPolynomialValue result = this.dt_polynomial.value();
		clearResult(MarginingMode.DTBP);
		return result;
	}

	/**
	 * Unlike the other getters this does not clear the state, so it has to be called before the
	 * clearing getter, which sets NO_RESULT.
	 */
	@Override
	public double getShortestUnderlying() {
		if (mode == MarginingMode.NO_RESULT)
			throw new IllegalStateException(mode.toString());
		return shortest_underlying;
	}

	@Override
	public double getLongestUnderlying() {
		if (mode == MarginingMode.NO_RESULT)
			throw new IllegalStateException(mode.toString());
		return longest_underlying;
	}

	// ========== state ==========

	private MarginingMode mode = MarginingMode.NO_RESULT;
	/**
	 * Working copy of the parameters, reassigned on every regroup call.
	 */
	private final MarginingParametersFactory param = new MarginingParametersFactory();
	private final MarginablePricingFactory pricing = new MarginablePricingFactory();
	/**
	 * Component list of the current composite; component indexes used by quantities, options and
	 * atoms all refer to it.
	 */
	private final MarginableMappingFactory mapping = new MarginableMappingFactory();
	/**
	 * Accumulates the applied atoms with their quantities; margin, BP effect and equity are
	 * derived from it.
	 */
	private final MarginingDissectionFactory dissection = new MarginingDissectionFactory();

	// ========== state for regroupment and execution ==========

	private final IntStack dissection_stack = new IntStack();
	/**
	 * Orders currently executed for the combination being built, in execution order; parallel to
	 * dissection_stack, whose entries hold the dissection size before each order.
	 */
	private final ArrayList<OrderRef> order_stack = new ArrayList<OrderRef>();
	/**
	 * Set by rollbackTrade when quantities no longer match order_stack; makeStateClean then
	 * replays the stack from quantities_initial.
	 */
	private boolean state_dirty;

	/**
	 * Working component quantities; every applied atom consumes part of them, and later builders
	 * test isEmpty against them.
	 */
	private final MarginableQuantitiesFactory quantities = new MarginableQuantitiesFactory();
	/**
	 * DTBP effect polynomial; addBPEffectToDTPolynomial and leg-by-leg order handling add to it,
	 * and makeStateClean rebuilds it.
	 */
	private final MarginingPolynomialFactory dt_polynomial = new MarginingPolynomialFactory();		// in DTBP mode only

	// ========== optimizer state ==========

	private final MarginableQuantitiesFactory quantities_initial = new MarginableQuantitiesFactory();
	/**
	 * Compares through the current quantities, so option order depends on them and has to be
	 * re-sorted after quantities change.
	 */
	private final Comparator<OptionRef> options_comparator = new Comparator<OptionRef>() {
		@Override
		public int compare(OptionRef o1, OptionRef o2) {
			return o1.compareTo(o2, quantities, false);
		}
	};
	/**
	 * Variant passed true to compareTo, used where options of different expirations must sort
	 * together.
	 */
	private final Comparator<OptionRef> options_ignoreday_comparator = new Comparator<OptionRef>() {
		@Override
		public int compare(OptionRef o1, OptionRef o2) {
			return o1.compareTo(o2, quantities, true);
		}
	};
	/**
	 * Index of the component whose option type factor is zero, or -1 when the composite has no
	 * underlying.
	 */
	private int underlying_index;
	private MarginableInstrumentType underlying_type;
	/**
	 * Range of underlying equivalents seen: combinations narrow or widen it, and orders outside
	 * the try zone add their negative or positive parts.
	 */
	private double shortest_underlying;
	private double longest_underlying;
	/**
	 * Reused across calls; only the first option_count entries belong to the current composite.
	 */
	private OptionRef[] options = EMPTY_OPTIONS;
	private int option_count;

	// ========== state for collection regroupment ==========

	private final MarginingDissectionFactory order_dissections = new MarginingDissectionFactory();
	/**
	 * Copy of the dissection of the worst combination found so far, in OBP mode.
	 */
	private final MarginingDissectionFactory worst_dissection = new MarginingDissectionFactory();
	private final MarginingPolynomialFactory worst_dt_polynomial = new MarginingPolynomialFactory();
	/**
	 * Snapshot taken by regroupImpl so it can restore quantities after its atoms consumed them.
	 */
	private final MarginableQuantitiesFactory quantities_backup = new MarginableQuantitiesFactory();
	private final MarginingBPNumber current_bp = new MarginingBPNumber();
	private int combo_count;
	/**
	 * Bit i is set when orders[i] belongs to the worst combination; try-zone orders without their
	 * bit are later applied riskless.
	 */
	private int worst_order_bits;
	private MarginingBPNumber worst_bpeffect = new MarginingBPNumber();
	private OrderRef[] orders = EMPTY_ORDERS;
	private int order_count;
	/**
	 * Orders with index below this limit are combined exhaustively; the rest are handled one by
	 * one after the worst combination is taken.
	 */
	private int order_try_limit;

	// ========== state for Simplex Method optimizations ==========

	private AtomValidator atomValidator = new AtomValidator();
	/**
	 * Bridges the combinator callbacks to trade execution, rollback and worst-result tracking.
	 */
	private final MarginingCombinationHandler combinationHandler = new MarginingCombinationHandler();
	/**
	 * Reads orders and order_try_limit live on each call, so the combinator sees the limit as
	 * arrangeOrdersAndComputeTryZone moves it.
	 */
	private final Combinatee<OrderRef> combinatee = new Combinatee<OrderRef>() {
		@Override
		public OrderRef[] getData() {
			return orders;
		}

		@Override
		public OrderRef getData(int index) {
			return orders[index];
		}

		@Override
		public int getLimit() {
			return order_try_limit;
		}
	};

	/**
	 * Maps a component index to its simplex row number minus one; filled with the underlying
	 * first, when non-zero, then the non-empty shorts and longs.
	 */
	private Map<Integer, Integer> strike_number = new HashMap<Integer, Integer>();
	/**
	 * Candidate atoms for the simplex pass; spread j occupies table column j + 1.
	 */
	private List<MarginingAtomBase> spreads = new ArrayList<MarginingAtomBase>();
	/**
	 * Flat simplex table, row r at offsets r * m to r * m + m - 1; row 0 is the objective and
	 * column 0 the right-hand side.
	 */
	private double[] table = new double[0];
	/**
	 * For row r + 1, the spread index currently basic in that row.
	 */
	private int[] selected_spreads = new int[0];
	private SimplexTableFiller filler = new SimplexTableFiller();

	// ========== generic utils ==========

	/**
	 * Returns whether the specified option has zero {@link #quantities coerced
	 * quantity}; i.e. its absolute value is less than 0.001. It assumes that <code>this.quantities</code>
	 * are already properly initialized.
	 *
	 * @param o the option; its index is accessed through {@link OptionRef#getIndex OptionRef.getIndex()}
	 * @return <code>Math.abs(this.quantities.getCoercedComponentQuantity(o.getIndex())) &lt; 0.001</code>
	 */
	private boolean isEmpty(OptionRef o) {
		return (Math.abs(quantities.getCoercedComponentQuantity(o.getIndex())) < MarginingUtil.EPS);
	}

	/**
	 * Returns the coerced quantity of the specified option. It assumes that
	 * <code>this.quantities</code> are already properly initialized.
	 *
	 * @param o the option; its index is accessed through {@link OptionRef#getIndex OptionRef.getIndex()}
	 * @return <code>this.quantities.getCoercedComponentQuantity(o.getIndex())</code>
	 */
	private double getCoercedQuantity(OptionRef o) {
		return quantities.getCoercedComponentQuantity(o.getIndex());
	}

	/**
	 * Returns the number of equivalent of the underlying instrument, either 0.0 or &plusmn;
	 * {@link #quantities coerced quantity} of the underlying instrument divided by its {@link
	 * MarginableInstrument#getContractSize contract size}. If there is no underlying component,
	 * then it returns 0.0. It assumes that <code>this.quantities</code> are
	 * already properly initialized.
	 *
	 * @return <code>underlying_index &lt; 0 ? 0.0 : this.quantities.getCoercedComponentQuantity(underlying_index)
	 *         / this.mapping.getMarginableInstrument(underlying_index).getContractSize()</code>
	 */
	private double getUnderlyingQuantity() {
		// For example, a coerced quantity of -250 with a contract size of 100 gives -2.5
		// underlying equivalents.
		return (underlying_index < 0) ? 0.0 :
			quantities.getCoercedComponentQuantity(underlying_index)
				/ mapping.getMarginableInstrument(underlying_index).getContractSize();
	}

	// ========== import ==========

	/**
	 * Imports the options of the specified composite into {@link #options}
	 * array. It initializes {@link #underlying_index the index} of the underlying
	 * instrument as well as its {@link #underlying_type type}. It also initializes {@link #mapping}
	 * with the specified composite.
	 *
	 * @param composite the collection of options and equity that can be grouped for margin
	 *        regrouping.
	 * @throws IllegalArgumentException if the collection contains more than one instrument
	 *         with the zero {@link MarginableInstrumentType#getOptionTypeFactor() OptionTypeFactor}.
	 */
	private void importOptions(MarginableComposite composite) {
		// The mapping is assigned before the loop because importOption reads component data from
		// it.
		mapping.assign(composite);
		int component_count = composite.getComponentCount();

		// ensure options list
		ensureOptionsCapacity(component_count);

		option_count = 0;
		underlying_index =  -1;
		for (int i = 0; i < component_count; i++) {
			var ins = composite.getMarginableInstrument(i);
			// A zero option type factor marks the underlying; every other component is stored as
			// an option.
			if (ins.getMarginableInstrumentType().getOptionTypeFactor() == 0) {
				if (underlying_index >= 0)
					throw new IllegalArgumentException("duplicate root component");
				underlying_index = i;
				underlying_type = ins.getMarginableInstrumentType();
			} else {
				// Reuses existing OptionRef objects; capacity was grown to component_count, which
				// covers every option.
				options[option_count ++].importOption(composite, coercedStrikeCalculator, i);
			}
		}
	}

	/**
	 * Ensures that the capacity of the {@link #options} array is greater or equal to the
	 * specified <code>component_count</code>.
	 *
	 * @param component_count the specified component count
	 */
	private void ensureOptionsCapacity(int component_count) {
		if (component_count > options.length) {
			// Existing OptionRef objects are carried over, so only the new tail slots get fresh
			// instances.
			var new_options = new OptionRef[component_count];
			int i = options.length;
			System.arraycopy(options, 0, new_options, 0, i);
			while (i < component_count)
				new_options[i ++] = new OptionRef();
			options = new_options;
		}
	}

	/**
	 * Imports the specified collection of {@link MarginableOrder MarginableOrder} orders into
	 * {@link #orders} array. Orders with zero {@link MarginableOrder#getWorkingFraction
	 * working fraction} or with zero {@link MarginableOrder#getComponentCount component count}
	 * are ignored.
	 *
	 * @param orders the collection of {@link MarginableOrder MarginableOrder} orders.
	 * @throws IllegalArgumentException if the underlying instrument symbol of the supplied
	 *         order <code>MarginingUtil.isEqual(this.mapping.getUnderlyingSymbol(),
	 *         order.getUnderlyingSymbol())</code> returns <code>false</code>.
	 */
	private void importOrders(Collection orders) {
		order_count = 0;

		// ensure orders list
		ensureOrdersCapacity(orders.size());

		// Position in the caller's collection, counting skipped orders too; it is passed to
		// importOrder with each kept order.
		int index = 0;
		for (Iterator it = orders.iterator(); it.hasNext();) {
			var order = (MarginableOrder) it.next();
			// Orders that are skipped here are never symbol-checked, so only kept orders can raise
			// the exception.
			if (order.getWorkingFraction() != 0 && order.getComponentCount() != 0) {
				if (!MarginingUtil.isEqual(mapping.getUnderlyingSymbol(), order.getUnderlyingSymbol()))
					throw new IllegalArgumentException("Mapping and order are for different underlyings: " + order);
				this.orders[order_count ++].importOrder(index, order);
			}
			index ++;
		}
	}

	/**
	 * Ensures that the capacity of the {@link #orders} array is greater or equal to the
	 * specified <code>order_count</code>.
	 *
	 * @param order_count the specified order count
	 */
	private void ensureOrdersCapacity(int order_count) {
		if (order_count > orders.length) {
			var new_orders = new OrderRef[order_count];
			int i = orders.length;
			System.arraycopy(orders, 0, new_orders, 0, i);
			while (i < order_count)
				new_orders[i++] = new OrderRef();
			orders = new_orders;
		}
	}

	// ========== clear ==========

	private void clearResult(MarginingMode required_mode) {
		// Ends a result session: the mode must match the getter's, and afterwards every getter
		// throws until the next regroup call.
		if (mode != required_mode)
			throw new IllegalStateException(mode + " vs " + required_mode);
		mode = MarginingMode.NO_RESULT;
		mapping.clear();
		dissection.clear();
		for (int i = 0; i < order_count; i++)
			orders[i].clear();
		order_count = 0;
	}

	// ============================ preprocess + execution phase ============================

	private void preprocessOrders() {
		// Order matters: replacement groups must exist before clusters join orders by group,
		// trigger links must exist before clusters and topological sort, looped triggers must be
		// cut before trigger chains are executed recursively, and group and cluster effects need
		// the per-order effects.
		computePseudoOrderGroupsForReplacingOrders();
		computeTriggerOrderRefs();
		computeOrderClusterIds();
		computeTopoIndicesAndClearLoopedTriggers();
		computeEffectForOrdersWithTriggers();
		computeEffectOfEachGroupByMarkingRisklessOrders();
		computeEffectOfEachCluster();
		arrangeOrdersAndComputeTryZone();
	}

	/**
	 * Finds the group of any order that replaces or is replaced by ref_order_id and gives that
	 * group to the related orders without one. For example, if order 10 and its replacement (ref
	 * 10) both have group 0, both receive group id 10.
	 */
	private void computePseudoOrderGroupForRefOrderId(long ref_order_id) {
		var group_id = 0L;
		for (int i = 0; i < order_count; i++) {
			if ((orders[i].getRefOrderId() == ref_order_id || orders[i].getOrderId() == ref_order_id) && orders[i].getGroupId() != 0) {
				group_id = orders[i].getGroupId();
				break;
			}
		}
		if (group_id == 0)
			group_id = ref_order_id; // set group id to replaced order id
		for (int i = 0; i < order_count; i++) {
			if ((orders[i].getRefOrderId() == ref_order_id || orders[i].getOrderId() == ref_order_id) && orders[i].getGroupId() == 0)
				orders[i].setGroupId(group_id); // set group id for replacing and replaced orders
		}
	}

	/**
	 * Only orders with a reference and no group start a search; orders grouped on an earlier pass
	 * are skipped.
	 */
	private void computePseudoOrderGroupsForReplacingOrders() {
		// find groups for replacing orders
		for (int i = 0; i < order_count; i++) {
			var ref_order_id = orders[i].getRefOrderId();
			// find or add pseudo group using ref_order_id
			if (ref_order_id != 0 && orders[i].getGroupId() == 0)
				computePseudoOrderGroupForRefOrderId(ref_order_id);
		}
	}

	/**
	 * Resolves each trigger id to the imported order with that id; when none matches, no link is
	 * set.
	 */
	private void computeTriggerOrderRefs() {
		for (int i = 0; i < order_count; i++) {
			var trigger_order_id = orders[i].getTriggerOrderId();
			if (trigger_order_id != 0) {
				for (int j = 0; j < order_count; j++) {
					if (orders[j].getOrderId() == trigger_order_id) {
						orders[i].setTriggerOrder(orders[j]);
						break;
					}
				}
			}
		}
	}

	/**
	 * Depth-first flood fill: an order joins the cluster when it shares a non-zero group with the
	 * current order or is linked to it by a trigger in either direction. Recursion depth can reach
	 * order_count.
	 */
	private void computeOrderClusterIdRec(OrderRef order, int cluster_id) {
		order.setClusterId(cluster_id);
		var group_id = order.getGroupId();
		for (int i = 0; i < order_count; i++) {
			if (orders[i].getClusterId() == 0) {
				// Since && binds tighter than ||, this reads as (same non-zero group) or trigger
				// link either way.
				if (group_id != 0 && group_id == orders[i].getGroupId() || orders[i] == order.getTriggerOrder() || order == orders[i].getTriggerOrder())
					computeOrderClusterIdRec(orders[i], cluster_id);
			}
		}
	}

	/**
	 * Cluster ids start at 1, and 0 marks an order not yet visited.
	 */
	private void computeOrderClusterIds() {
		// find clusters (groups and triggers)
		var cluster_count = 0;
		for (int i = 0; i < order_count; i++) {
			if (orders[i].getClusterId() == 0)
				computeOrderClusterIdRec(orders[i], ++cluster_count);
		}
	}

	/**
	 * Each pass gives the next topo index to every unindexed order whose trigger is absent or
	 * already indexed, so triggers always get lower indexes than the orders they trigger. The loop
	 * ends once all order_count indexes are handed out.
	 */
	private void computeTopoIndicesAndClearLoopedTriggers() {
		// topological sort orders in each cluster (assign topo_index and clear looped triggers)
		for (var topo_index = 1; topo_index <= order_count;) {
			var changed = false;
			for (int i = 0; i < order_count; i++) {
				if (orders[i].getTopoIndex() == 0) {
					if (orders[i].getTriggerOrder() == null || orders[i].getTriggerOrder().getTopoIndex() != 0) {
						changed = true;
						orders[i].setTopoIndex(topo_index ++);
					}
				}
			}
			// A pass without progress means every remaining order sits on or behind a trigger
			// cycle. Cutting one trigger breaks it: with A triggering B and B triggering A, A
			// loses its trigger and gets index 1, then B gets 2 on the next pass.
			if (!changed && topo_index <= order_count) {
				for (int i = 0; i < order_count; i++) {
					if (orders[i].getTopoIndex() == 0 && orders[i].getTriggerOrder() != null) {
						orders[i].setTriggerOrder(null); // remove looped trigger that prevents us getting continuous chain of topo indices
						orders[i].setTopoIndex(topo_index ++);
						break;
					}
				}
			}
		}
	}

	/**
	 * Executes the chain from its root down, so each trigger trades before the order it triggers;
	 * cycles were cut earlier, so the recursion ends.
	 */
	private void executeTradesWithTriggersRec(OrderRef order) {
		var trigger_order = order.getTriggerOrder();
		if (trigger_order != null)
			executeTradesWithTriggersRec(trigger_order);
		executeTrade(order);
	}

	/**
	 * Measures each order's own effect from empty quantities with its whole trigger chain
	 * executed; in OBP the leftover legs are regrouped too, so the effect covers both the order
	 * cost and the regrouped legs.
	 */
	private void computeEffectForOrdersWithTriggers() {
		order_dissections.init(param);
		for (int i = 0; i < order_count; i++) {
			var order = orders[i];
			if (!order.isEffectComputed()) {
				// Starts from a zero position, so the effect does not depend on the account's
				// holdings.
				quantities.initZero(mapping.getComponentCount());
				clearForRegrouping(); // for trigger execution
				executeTradesWithTriggersRec(order);
				if (mode == MarginingMode.OBP)
					regroupImpl(); // finish execution
				saveOrderEffect(order);
			}
		}
	}

	/**
	 * Within each group, a running worst order is kept: when a later order compares lower by
	 * compareBPEffects, the previous holder is marked riskless, otherwise the later order is. On a
	 * tie the first order stays the worst, so exactly one order per group remains risky.
	 */
	private void computeEffectOfEachGroupByMarkingRisklessOrders() {
		QuickSort.sort(orders, 0, order_count, OrderRef.COMPARE_BY_GROUP);
		for (int i = 0; i < order_count;) {
			var group_id = orders[i].getGroupId();
			if (group_id == 0) {
				i++; // non-grouped order
				continue;
			}
			var worst_bp_effect = orders[i].getDeltaBPEffect();
			var worst_order = orders[i];
			i++;
			while (i < order_count && orders[i].getGroupId() == group_id) {
				if (MarginingUtil.compareBPEffects(orders[i].getDeltaBPEffect(), worst_bp_effect) < 0) {
					worst_order.setRiskless();
					worst_bp_effect = orders[i].getDeltaBPEffect();
					worst_order = orders[i];
				} else {
					orders[i].setRiskless();
				}
				i ++;
			}
		}
	}

	/**
	 * Sums the delta effects of the non-riskless orders in each cluster and stores the sum on
	 * every member. For example, effects -200, -30 and a riskless -50 give -230.
	 */
	private void computeEffectOfEachCluster() {
		QuickSort.sort(orders, 0, order_count, OrderRef.COMPARE_BY_CLUSTER);
		for (int i = 0; i < order_count;) {
			var cluster_id = orders[i].getClusterId();
			var cluster_start = i;
			var sum_effect = 0.0;
			while (i < order_count && orders[i].getClusterId() == cluster_id) {
				if (!orders[i].isRiskless())
					sum_effect += orders[i].getDeltaBPEffect(); // exclude riskless orders from sum
				i ++;
			}
			for (int j = cluster_start; j < i; j++)
				orders[j].setClusterBPEffect(sum_effect);
		}
	}

	/**
	 * Grows the try zone one whole cluster at a time and only counts combinations, without
	 * executing them. For example, clusters of 3, 4 and 30 orders give limits 3, 7 and then 37,
	 * which exceeds 32, so the zone stays at 7.
	 */
	private void arrangeOrdersAndComputeTryZone() {
		QuickSort.sort(orders, 0, order_count, OrderRef.COMPARE_BY_EFFECT_CLUSTER_TOPO);
		var good_limit = 0;
		while (good_limit < order_count) {
			order_try_limit = good_limit;
			var cluster_id = orders[order_try_limit].getClusterId();
			order_try_limit ++;
			while (order_try_limit < order_count && orders[order_try_limit].getClusterId() == cluster_id)
				order_try_limit ++;
			// When the first cluster alone exceeds the limit, good_limit stays 0 and no order is
			// combined.
			if (order_try_limit > MAX_ORDER_TRY_LIMIT)
				break; // more than MAX_ORDER_TRY_LIMIT orders
			combo_count = 0;
			regroupCollectionImplRec(false);
			if (combo_count > MAX_COMBO_COUNT)
				break; // more than MAX_COMBO_COUNT combination
			good_limit = order_try_limit;
			// No later cluster can reduce the count, so reaching either bound exactly stops the
			// growth here.
			if (combo_count == MAX_COMBO_COUNT || order_try_limit == MAX_ORDER_TRY_LIMIT)
				break; // too many orders or previous combo_count was just fitting
		}
		order_try_limit = good_limit; // whole clusters from the start whose combinatorial cost fits
		// the limits (MAX_COMBO_COUNT combinations or less, MAX_ORDER_TRY_LIMIT orders or less).
	}

	// ============================ regroupment phase ============================

	/**
	 * Finds the combination of the orders within the try zone with the worst BP effect and takes
	 * its effect, then applies the remaining orders either as riskless orders or with their own
	 * precomputed risk.
	 */
	private void regroupCollectionImpl() {

		// Both bounds start from the position's own underlying equivalent; each combination and
		// each untried order can move them.
		shortest_underlying = getUnderlyingQuantity();
		longest_underlying = getUnderlyingQuantity();
		// Positive infinity makes the first combination always become the worst.
		worst_bpeffect.assign(Double.POSITIVE_INFINITY);
		worst_order_bits = 0;
		// Records the position quantities as the replay base; in DTBP it also regroups the base
		// position, so its atoms open the dissection.
		clearForRegrouping();
		regroupCollectionImplRec(true);

		takeWorstEffect();

		// In the worst combination's absence, try-zone orders add only their riskless atom; in
		// DTBP applyRisklessOrder adds nothing.
		for (int i = 0; i < order_try_limit; i++) {
			if ((worst_order_bits & (1 << i)) == 0)
				applyRisklessOrder(orders[i]);
		}
		// Walks backwards from the end, so setIncluded calls made for an order's trigger are seen
		// when that trigger comes up later in this loop, if it sorts earlier.
		for (int i = order_count; --i >= order_try_limit;) {
			var order = orders[i];
			// update shortest/longest underlying
			shortest_underlying += Math.min(0, order.getUnderlyingQuantity());
			longest_underlying += Math.max(0, order.getUnderlyingQuantity());
			// treat leftmost orders that were not included into combination test
			if (order.isIncluded()) {
				if (order.getTriggerOrder() != null)
					order.getTriggerOrder().setIncluded(); // but include trigger orders
			} else if (order.isRiskless()) {
				applyRisklessOrder(order);
			} else if (order.getDeltaBPEffect() >= -MarginingUtil.EPS) {
				applyRisklessOrder(order);
			} else {
				// If any trigger along the chain has a cumulative effect comparing lower than this
				// order's, only the riskless atom is added and the order's own risk is skipped.
				var trigger_order = order.getTriggerOrder();
				var leads_to_worse_result = false;
				while (trigger_order != null) {
					// check all the orders that end with trigger_order against good orders
					if (MarginingUtil.compareBPEffects(trigger_order.getCumulativeBPEffect(), order.getCumulativeBPEffect()) < 0) {
						applyRisklessOrder(order);
						leads_to_worse_result = true; // flag to skip applying the order risk
						break;
					}
					trigger_order = trigger_order.getTriggerOrder();
				}
				if (!leads_to_worse_result) {
					applyOrderRisk(order);
					if (order.getTriggerOrder() != null)
						order.getTriggerOrder().setIncluded(); // include trigger order
				}
			}
		}
		// Drops the worst and per-order dissections in OBP, so they do not leak into the next
		// regroup.
		cleanUpEffects(); // clean up effect for the next regroupment
	}

	/**
	 * Iterates combinations of the orders within the try zone. When <code>is_actual_regrouping</code>
	 * is <code>true</code> each combination is executed and the one with the worst BP effect is
	 * kept (see {@link #regroupComboAndUpdateWorst}), otherwise combinations are only counted.
	 *
	 * @param is_actual_regrouping whether combinations are executed or only counted
	 * @return the value returned by the combinator
	 */
	private int regroupCollectionImplRec(boolean is_actual_regrouping) {
		// OBP uses SelectionsCombinator and DTBP uses TranspositionsCombinator; any other mode
		// throws.
		Combinator<OrderRef> combinator;
		if (mode == MarginingMode.OBP) {
			combinator = SelectionsCombinator.getInstance();
		} else if (mode == MarginingMode.DTBP) {
			combinator = TranspositionsCombinator.getInstance();
		} else {
			throw new IllegalStateException(mode.toString());
		}
		// Allowing one combination past the maximum lets arrangeOrdersAndComputeTryZone see an
		// overflow as combo_count > MAX_COMBO_COUNT.
		combinator.setComboLimit(MAX_COMBO_COUNT + 1);
		combinationHandler.setActualRegrouping(is_actual_regrouping);
		return combinator.combinate(combinatee, combinationHandler);
	}

	/**
	 * Growth takes the larger of the requested size and twice the current length, capped at the
	 * maximum; for example, length 1000 and size 1500 give 2000. A fresh array is already zero,
	 * while a reused one is zeroed only over the requested prefix.
	 */
	private void prepareSimplexTable(int size) {
		if (table.length < size) {
			table = new double[Math.min(Math.max(size, table.length * 2), MAXIMUM_SIMPLEX_TABLE_SIZE)];
		} else {
			Arrays.fill(table, 0, size, 0);
		}
	}

	/**
	 * Validation with FAIL_ON_ERROR reports an invalid atom through the atom's own failure
	 * handling rather than returning false.
	 */
	private boolean apply(MarginingAtomBase atom, double qty) {
		atom.validateComposite(MarginingAtomBase.FAIL_ON_ERROR, mapping, param, coercedStrikeCalculator);

		// When unbalanced grouping is denied outside fund margin, quantities of atoms other than
		// order and fund atoms are rounded down to whole multiples of the atom's minimum contract
		// size.
		if (param.isDenyUnbalanced() && !param.isFundMargin()) {
			if (!(atom instanceof OrderAtomBase) && !(atom instanceof FundAtomBase)) {
				// round quantity down to a multiple of the minimum contract size
				double contract_size = atomValidator.getMinimumContractSize(atom);
				// EPS absorbs floating error before flooring; for example, qty 250 with contract
				// size 100 gives floor(2.5 + EPS) * 100 = 200.
				qty = Math.floor(qty / contract_size + MarginingUtil.EPS) * contract_size;
			}
		}

		// Returning false tells the greedy builders that nothing was consumed, so they advance
		// their pointers instead of looping.
		if (qty < MarginingUtil.EPS)
			return false; // nothing to apply

		atom.validateQuantities(MarginingAtomBase.FAIL_ON_ERROR, quantities);
		// Loan headroom is unlimited unless a maximum long loan is set, in which case it is that
		// maximum minus the loan already taken.
		var loanAvailable = Double.POSITIVE_INFINITY;
		if (param.getMaxLongLoan() != Double.POSITIVE_INFINITY)
			loanAvailable = param.getMaxLongLoan() - quantities.getLoan();
		var reduced = atom.getReducedAtom(param, pricing, mapping, coercedStrikeCalculator);
		// Only a reduced atom without an order consumes quantities; order atoms add to the
		// dissection alone.
		if (reduced.getOrder() == null)
			reduced.accumulateQuantities(quantities, qty, loanAvailable, param, pricing, mapping, coercedStrikeCalculator);
		dissection.add(qty, loanAvailable, reduced);

		return true;
	}

	/**
	 * Applies the atom at the largest quantity the current quantities allow, subject to the
	 * rounding in apply(atom, qty).
	 */
	private boolean apply(MarginingAtomBase atom) {
		var qty = atom.getMaxQuantity(quantities, param, mapping, coercedStrikeCalculator);
		return apply(atom, qty);
	}

	// ========== regroupment orders hierarchy ==========

	private void clearForRegrouping() {
		// Snapshots the current quantities as the replay base and empties the trade and dissection
		// stacks. In DTBP the 0 pushed first marks the start of the base position's regrouped
		// atoms, which addBPEffectToDTPolynomial reads for the first order.
		quantities_initial.assign(quantities);
		order_stack.clear();
		dissection.init(param);
		dissection_stack.clear();
		if (mode == MarginingMode.DTBP) {
			dt_polynomial.clear();
			dissection_stack.push(0);
			regroupImpl();
		}
		state_dirty = false;
	}

	/**
	 * In OBP the order's dissection entries are copied to order_dissections and their range
	 * [start, end) is stored for applyOrderRisk; in DTBP only the effect value is stored.
	 */
	private double saveOrderEffect(OrderRef order) {
		if (mode == MarginingMode.OBP) {
			int start_index = order_dissections.size();
			order_dissections.addAll(dissection);
			int end_index = order_dissections.size();
			var effect = dissection.getBPEffect(pricing, mapping, coercedStrikeCalculator);
			order.setComputedEffect(effect, start_index, end_index);
			return effect;
		} else if (mode == MarginingMode.DTBP) {
			var effect = dt_polynomial.getBPEffect(pricing, mapping, coercedStrikeCalculator);
			order.setComputedEffect(effect, 0, 0);
			return effect;
		} else {
			throw new IllegalStateException(mode.toString());
		}
	}

	/**
	 * Rebuilds quantities (and dt_polynomial in DTBP) by replaying order_stack from
	 * quantities_initial without touching the dissection, whose entries for the stacked orders
	 * survive rollback.
	 */
	private void makeStateClean() {
		if (!state_dirty)
			return;
		quantities.assign(quantities_initial);
		if (mode == MarginingMode.DTBP)
			dt_polynomial.clear();
		// The first stacked order lies deepest, at offset n from the top of dissection_stack, and
		// the last is at offset 1.
		int n = order_stack.size();
		for (int i = 0; i < n; i++)
			rollforwardTrade(order_stack.get(i), n - i, false);
		state_dirty = false;

		// Note: n will equal order_stack.size() in all iterations because we do not change order_stack
	}

	/**
	 * Adds one order's quantities. In OBP the order cost atom is applied only when the dissection
	 * must grow; in DTBP riskless orders are skipped, and BP-effect orders are regrouped and
	 * priced against the state before them.
	 */
	private void rollforwardTrade(OrderRef order, int offset_from_top, boolean update_dissection) {
		if (mode == MarginingMode.OBP) {
			if (update_dissection)
				apply(order.getOrderCostAtom(mapping, coercedStrikeCalculator));
			order.addQuantitiesTo(quantities, mapping);
		} else if (mode == MarginingMode.DTBP) {
			if (order.isRiskless())
				return;
			// Leg-by-leg orders write straight into dt_polynomial, while BP-effect orders need the
			// regrouped dissection range that regroupImpl appends.
			if (order.isBPEffectDTBP()) {
				order.addQuantitiesTo(quantities, mapping);
				if (update_dissection)
					regroupImpl();
				addBPEffectToDTPolynomial(order, offset_from_top);
			} else {
				order.applyLegByLegOrderDTBP(dt_polynomial, quantities, mapping, param, coercedStrikeCalculator);
				if (update_dissection)
					regroupImpl();
			}
		} else {
			throw new IllegalStateException(mode.toString());
		}
	}

	// ========== regroupment phases ==========

	private void executeTrade(OrderRef order) {
		// Cleaning first keeps quantities in step with order_stack; the pushed size marks where
		// this order's dissection entries begin.
		makeStateClean();
		order_stack.add(order);
		dissection_stack.push(dissection.size());
		rollforwardTrade(order, 1, true);
	}

	/**
	 * Compares the regrouped position before and after the order. With base atoms in [0, 5) and
	 * the order's atoms in [5, 9), i2 is 0, i1 is 5 and i0 is 9; for the newest order i0 is the
	 * current dissection size.
	 */
	private void addBPEffectToDTPolynomial(OrderRef order, int offset_from_top) {
		var order_cost_atom = order.getOrderCostAtom(mapping, coercedStrikeCalculator);
		int i0 = offset_from_top == 1 ? dissection.size() : dissection_stack.getFromTop(offset_from_top - 1);
		int i1 = dissection_stack.getFromTop(offset_from_top);
		int i2 = dissection_stack.getFromTop(offset_from_top + 1);
		var original_effect = dissection.getBPEffectInRange(i2, i1, pricing, mapping, coercedStrikeCalculator);
		var new_effect = dissection.getBPEffectInRange(i1, i0, pricing, mapping, coercedStrikeCalculator);
		var order_cost_effect = order_cost_atom.getBPEffect(1, 0, param, pricing, mapping, coercedStrikeCalculator);

		// DTBP effect equals the regrouped BP after the order plus its cost, minus the BP before
		// it.
		var dtbp_effect = new_effect + order_cost_effect - original_effect;
		// Only an effect below -EPS (or NaN) is added, scaled by the option DTBP multiplier: minus
		// the old range, plus the new range and the cost atom; orders that free BP leave the
		// polynomial unchanged.
		if (!(dtbp_effect >= -MarginingUtil.EPS)) {
			double m = param.getOptionDTBPEffectMultiplier();
			dissection.accumulatePolynomialInRange(i2, i1, dt_polynomial, pricing, mapping, coercedStrikeCalculator, -m);
			dissection.accumulatePolynomialInRange(i1, i0, dt_polynomial, pricing, mapping, coercedStrikeCalculator, m);
			order_cost_atom.accumulatePolynomial(dt_polynomial, m, 0, param, pricing, mapping, coercedStrikeCalculator);
		}
	}

	/**
	 * Evaluates the BP effect of the current combination and keeps the combination if its
	 * effect is the worst so far.
	 *
	 * @param order_bits order bits of the current combination
	 */
	private void regroupComboAndUpdateWorst(int order_bits) {
		// Replays the stacked orders if needed, so quantities reflect exactly the current
		// combination before bounds and effects are read.
		makeStateClean();

		current_bp.assign(0);
		shortest_underlying = Math.min(shortest_underlying, getUnderlyingQuantity());
		longest_underlying = Math.max(longest_underlying, getUnderlyingQuantity());

		if (mode == MarginingMode.OBP) {
			// In OBP the remaining legs are regrouped on top of the order cost entries; the pushed
			// size lets the pop below discard only these regrouping atoms.
			dissection_stack.push(dissection.size());
			regroupImpl();
			dissection.accumulateBPEffect(current_bp, pricing, mapping, coercedStrikeCalculator, 1);
		} else if (mode == MarginingMode.DTBP) {
			dt_polynomial.accumulateBPEffect(current_bp, pricing, mapping, coercedStrikeCalculator, 1);
		} else {
			throw new IllegalStateException(mode.toString());
		}

		// A lower current BP counts as worse; the first combination always wins against the
		// infinite start value.
		if (current_bp.compareTo(worst_bpeffect) < 0) {
			if (mode == MarginingMode.OBP)
				worst_dissection.assign(dissection);
			else
				worst_dt_polynomial.assign(dt_polynomial);
			worst_order_bits = order_bits;
			worst_bpeffect.assign(current_bp);
		}

		// Truncates the dissection back to the last order's entries, so the next combination
		// reuses them.
		if (mode == MarginingMode.OBP) {
			dissection.clearFrom(dissection_stack.pop());
		}
	}

	/**
	 * Quantities are not reverted here; setting state_dirty defers the restore to makeStateClean
	 * and the next execution or evaluation.
	 */
	private void rollbackTrade(OrderRef order) {
		order_stack.remove(order_stack.size() - 1);
		dissection.clearFrom(dissection_stack.pop());
		state_dirty = true;
	}

	private void applyRisklessOrder(OrderRef order) {
		if (mode == MarginingMode.OBP) {
			apply(order.getOrderRisklessAtom(mapping));
		}
	}

	/**
	 * In OBP the precomputed entries from saveOrderEffect are copied. In DTBP the order's trigger
	 * chain is re-executed from zero quantities, and its contribution adds onto dt_polynomial,
	 * which already holds the worst combination.
	 */
	private void applyOrderRisk(OrderRef order) {
		if (mode == MarginingMode.OBP) {
			dissection.addAll(order_dissections, order.getStartIndex(), order.getEndIndex());
		} else if (mode == MarginingMode.DTBP) {
			quantities.initZero(mapping.getComponentCount());

			order_stack.clear();
			dissection.init(param);
			dissection_stack.clear();
			dissection_stack.push(0); // initial dissection size
			state_dirty = false;

			executeTradesWithTriggersRec(order);
		} else {
			throw new IllegalStateException(mode.toString());
		}
	}

	/**
	 * Puts the worst combination's result into the live dissection or polynomial, so later
	 * riskless and risk additions build on it.
	 */
	private void takeWorstEffect() {
		if (mode == MarginingMode.OBP)
			dissection.assign(worst_dissection);
		else if (mode == MarginingMode.DTBP)
			dt_polynomial.assign(worst_dt_polynomial);
		else
			throw new IllegalStateException(mode.toString());
	}

	private void cleanUpEffects() {
		if (mode == MarginingMode.OBP) {
			worst_dissection.clear();
			order_dissections.clear();
		}
	}

	// ============================ regroupment phase ============================

	/**
	 * Regroups current quantities of the {@link #options list of options} and the underlying
	 * using {@link #apply atom application}. The quantities are restored at the end.
	 */
	private void regroupImpl() {
		// Empty quantities leave the dissection untouched.
		if (quantities.isEmpty())
			return;
		// Atoms consume quantities below, and the restore at the end leaves the caller's
		// quantities as they were; order replay relies on this.
		quantities_backup.assign(quantities);

		var options = this.options;
		for (int i = 0; i < option_count; i++)
			options[i].setExpirationDayId(mapping.getMarginableInstrument(options[i].getIndex()).getExpirationDayId());
		// Simplex runs on the day-ignoring order; the second sort then sees quantities already
		// reduced by the chosen spreads.
		QuickSort.sort(options, 0, option_count, options_ignoreday_comparator);
		regroupSpreads(options);
		QuickSort.sort(options, 0, option_count, options_comparator);

		// The scans below rely on the sorted layout: shorts grouped by expiration, each group's
		// calls before its puts, then longs, with empty entries trailing.
		int lmax = option_count;
		while (--lmax >= 0 && isEmpty(options[lmax]));
		lmax ++; // Long options finish here
		int l0 = lmax;
		while (--l0 >= 0 && getCoercedQuantity(options[l0]) > 0);
		l0 ++; // Long options start here
		for (int smax = l0; smax > 0;) {
			// Short expiration groups are handled from the last one backwards; sput and smin bound
			// this group's puts and calls.
			var exp_day = options[smax - 1].getExpirationDayId();
			int sput = smax;
			while (--sput >= 0 && options[sput].isPut() && options[sput].getExpirationDayId() == exp_day);
			sput ++; // Short calls finish here; Short puts starts here
			int smin = sput;
			while (--smin >= 0 && !options[smin].isPut() && options[smin].getExpirationDayId() == exp_day);
			smin ++; // Short options start here

			// lmin marks the trailing longs whose expiration is on or after the short group's,
			// which are the only longs it may pair with.
			int lmin = lmax;
			while (--lmin >= l0 && options[lmin].getExpirationDayId() >= exp_day);
			lmin ++; // Long options with the current expiry start here
			// Re-sorting this long slice without the day puts calls before puts, so lput can split
			// them.
			QuickSort.sort(options, lmin, lmax, options_ignoreday_comparator);

			while (--lmax >= lmin && isEmpty(options[lmax]));
			lmax ++; // Long options end here
			int lput = lmax;
			while (--lput >= lmin && options[lput].isPut());
			lput ++; // Long puts start here

			// The builders run in priority order, each consuming quantities before the next:
			// calendars, butterflies, condors, iron wingspreads, covered, verticals, strangles,
			// then naked shorts.
			regroupLongCallCalendars(options, smin, sput, lmin, lput);
			regroupLongPutCalendars(options, sput, smax, lput, lmax);
			regroupLongCallButterflies(options, smin, sput, lmin, lput);
			regroupLongPutButterflies(options, sput, smax, lput, lmax);
			regroupLongCallCondors(options, smin, sput, lmin, lput);
			regroupLongPutCondors(options, sput, smax, lput, lmax);
			regroupShortIronWingspreads(options, smin, sput, smax, lmin, lput, lmax);
			regroupLongCallCovered(options, smin, sput);
			regroupShortPutCovered(options, sput, smax);
			regroupVerticals(options, smin, sput, lmin, lput);
			regroupVerticals(options, sput, smax, lput, lmax);
			// Strangles get the whole short range [0, l0), so calls and puts from other
			// expirations can pair.
			regroupShortStrangles(options, smin, sput, smax, 0, l0);
			regroupShortOptions(options, smin, smax);
			smax = smin;
		}

		// Longs and underlying left over after all spread builders are applied as single legs.
		regroupLongOptions(options, l0, lmax);
		regroupStock();

		quantities.assign(quantities_backup);
	}

	/**
	 * The combined candidate set is solved in one pass, before the greedy builders, which then
	 * work on what the chosen spreads leave.
	 */
	private void regroupSpreads(OptionRef[] options) {
		// Simplex Method is used only when spreads are allowed and unbalanced spreads are denied
		if (param.isDenySpreads() || !param.isDenyUnbalanced() || !param.isSimplexMethodAllowed()) {
			return;
		}

		// This regroupment method (regroupSpreads()) has two phases:
		// * phase 1: run Simplex Method and determine where to apply each of the atom in the
		//            regrouping and in which quantity;
		// * phase 2: apply regrouping atoms to the composite and to the dissection.

		int lmax = option_count;
		while (--lmax >= 0 && isEmpty(options[lmax]));

		// In the day-ignoring order the layout is short calls, short puts, long calls, long puts,
		// then empties; the scans below find those borders.
		lmax ++; // Long end here
		int lput = lmax;
		while (--lput >= 0 && getCoercedQuantity(options[lput]) > 0 && options[lput].isPut());
		lput ++; // Long put starts here
		int lmin = lput;
		while (--lmin >= 0 && getCoercedQuantity(options[lmin]) > 0);
		lmin ++; // Long starts here; Short ends here
		int smax = lmin;
		int sput = smax;
		while (--sput >= 0 && options[sput].isPut());
		sput ++; // Short call ends here and Short put starts here
		int smin = 0;

		// lmax of 0 means no option is non-empty, so the simplex pass is skipped even when the
		// underlying is not.
		if (lmax == smin) {
			return; // all positions are empty
		}

		// Variable ids follow insertion order: the underlying first when non-zero, then non-empty
		// shorts, then non-empty longs; n is the number of constrained rows.
		strike_number.clear(); // { option index -> spread variable id }
		if (Math.abs(getUnderlyingQuantity()) > MarginingUtil.EPS)
			strike_number.put(underlying_index, strike_number.size());
		for (int i = smin; i < smax; i++)
			if (!isEmpty(options[i]))
				strike_number.put(options[i].getIndex(), strike_number.size());
		for (int i = lmin; i < lmax; i++)
			if (!isEmpty(options[i]))
				strike_number.put(options[i].getIndex(), strike_number.size());
		int n = strike_number.size();

		try {
			// For example, n = 9 allows 1,000,000 / 10 - 1 = 99,999 spreads, so m is at most
			// 100,000 and the table at most 1,000,000 cells.
			generateSpreads(options, smin, sput, smax, lmin, lput, lmax,
				(MAXIMUM_SIMPLEX_TABLE_SIZE / (n + 1 )) - 1);  // -1 to keep index 0 free
		} catch (TooManySpreadsException e) {
			// Too many candidates abandon the simplex pass; no quantities were consumed, so the
			// greedy builders handle everything.
			return;
		}

		int m = spreads.size() + 1;

		// fill simplex table: row 0 is the objective function, rows 1..n are the components,
		// column 0 is the remaining quantity, columns 1..m-1 are the spreads
		prepareSimplexTable(m * (n + 1));
		// Each spread column gets the absolute per-unit quantity in its components' rows and its
		// negated per-unit margin in row 0.
		filler.fillSimplexTable();
		// Column 0 of each row holds the absolute quantity available for that component.
		for (var e : strike_number.entrySet()) // { option index -> spread variable id }
			table[(e.getValue() + 1) * m] = Math.abs(quantities.getCoercedComponentQuantity(e.getKey()));
		// Columns 1..n are taken as the starting basis, matching generateSpreads' single-leg atoms
		// added in the same order as strike_number; subtracting table[i] times row i turns row 0
		// into reduced costs.
		for (int i = 1; i <= n; i++) {
			var c = table[i];
			for (int j = 0; j < m; j++)
				table[j] -= c * table[i * m + j];
		}
		// Row r + 1 starts with spread r as its basic variable.
		if (selected_spreads.length < n)
			selected_spreads = new int[n];
		for (int i = 0; i < n; i++) selected_spreads[i] = i;

		// Each iteration pivots once: the entering column has the largest row-0 entry above EPS,
		// the leaving row passes the minimum ratio test, and that row is normalised and eliminated
		// from all others, row 0 included.
		for (int iter = 0; iter < MAXIMUM_ITERATIONS_COUNT; iter++) {
			// find entering column
			double max = 0;
			int max_index = -1;
			for (int i = 1; i < m; i++) {
				if (table[i] > max + MarginingUtil.EPS) {
					max = table[i];
					max_index = i;
				}
			}
			if (max_index == -1)
				break; // optimum reached

			// find leaving row
			var min = 1E100;
			// Only rows with a positive pivot entry take part in the ratio test; the smallest
			// right-hand side to pivot ratio leaves.
			int min_index = -1;
			for (int i = 1; i <= n; i++) {
				if (table[i * m + max_index] > MarginingUtil.EPS && min > table[i * m] / table[i * m + max_index]) {
					min = table[i * m] / table[i * m + max_index];
					min_index = i;
				}
			}
			selected_spreads[min_index - 1] = max_index - 1;

			// divide min_index row by current table item
			for (int i = 0; i < m; i++)
				if (i != max_index)
					table[min_index * m + i] /= table[min_index * m + max_index];
			// The pivot cell is set to exactly 1 rather than divided, which avoids rounding
			// residue.
			table[min_index * m + max_index] = 1;

			// subtract from other rows
			for (int i = 0; i <= n; i++)
				if (i != min_index) {
					var c = table[i * m + max_index];
					for (int j = 0; j < m; j++)
						table[i * m + j] -= c * table[min_index * m + j];
				}
		}

		// Each row's column-0 value is the quantity of its basic spread; apply rounds it and skips
		// values below EPS.
		for (int i = 0; i < n; i++) {
			apply(spreads.get(selected_spreads[i]), table[(i + 1) * m]);
		}
	}

	/**
	 * Builds simplex columns in a fixed order: underlying, single shorts and longs, covered legs,
	 * verticals, strangles, butterflies, condors and iron wingspreads. Counts grow with products
	 * of range sizes, so the four-deep iron loop dominates, and max_spreads aborts early.
	 */
	private void generateSpreads(OptionRef[] options, int smin, int sput, int smax, int lmin, int lput, int lmax,
				 int max_spreads)
			 throws TooManySpreadsException
	{
		spreads.clear();
		// Only the side matching the underlying's sign is generated, and the underlying type picks
		// the atom class, with stock as the default.
		if (getUnderlyingQuantity() > MarginingUtil.EPS) {
			if (underlying_type == MarginableInstrumentType.FOREX)
				addIfValid(LongForexAtom.getInstance(underlying_index), max_spreads);
			else if (underlying_type == MarginableInstrumentType.FUTURE)
				addIfValid(LongFutureAtom.getInstance(underlying_index), max_spreads);
			else if (underlying_type == MarginableInstrumentType.FUND)
				addIfValid(LongFundAtom.getInstance(underlying_index), max_spreads);
			else
				addIfValid(LongStockAtom.getInstance(underlying_index), max_spreads);
		}
		if (getUnderlyingQuantity() < -MarginingUtil.EPS) {
			if (underlying_type == MarginableInstrumentType.FOREX)
				addIfValid(ShortForexAtom.getInstance(underlying_index), max_spreads);
			else if (underlying_type == MarginableInstrumentType.FUTURE)
				addIfValid(ShortFutureAtom.getInstance(underlying_index), max_spreads);
			else if (underlying_type == MarginableInstrumentType.FUND)
				addIfValid(ShortFundAtom.getInstance(underlying_index), max_spreads);
			else
				addIfValid(ShortStockAtom.getInstance(underlying_index), max_spreads);
		}
		// These single-leg columns come first, in the same order as strike_number rows, forming
		// the initial simplex basis.
		for (int i = smin; i < smax; i++) addIfValid(ShortOptionAtom.getInstance(options[i].getIndex()), max_spreads);
		for (int i = lmin; i < lmax; i++) addIfValid(LongOptionAtom.getInstance(options[i].getIndex()), max_spreads);
		// Covered calls need long underlying above EPS; covered puts on the next line need it
		// below -EPS.
		for (int i = smin; i < sput; i++) if (getUnderlyingQuantity() > MarginingUtil.EPS) addIfValid(LongCallCoveredAtom.getInstance(underlying_index, options[i].getIndex()), max_spreads);
		for (int i = sput; i < smax; i++) if (getUnderlyingQuantity() < -MarginingUtil.EPS) addIfValid(ShortPutCoveredAtom.getInstance(underlying_index, options[i].getIndex(), coercedStrikeCalculator), max_spreads);

		// Called once for calls and once for puts, each pairing longs with shorts of the same
		// side.
		generateVerticals(options, lmin, lput, smin, sput, max_spreads);
		generateVerticals(options, lput, lmax, sput, smax, max_spreads);

		for (int i = smin; i < sput; i++)
			for (int j = sput; j < smax; j++)
				addIfValid(ShortStrangleAtom.getInstance(options[i].getIndex(), options[j].getIndex()), max_spreads);

		generateLongButterflies(options, lmin, lput, smin, sput, max_spreads);
		generateLongButterflies(options, lput, lmax, sput, smax, max_spreads);

		generateLongCondors(options, lmin, lput, smin, sput, max_spreads);
		generateLongCondors(options, lput, lmax, sput, smax, max_spreads);

		// Pairs each short call, long call, short put and long put; validation rejects unusable
		// combinations.
		for (int i = smin; i < sput; i++)
			for (int j = lmin; j < lput; j++)
				for (int k = sput; k < smax; k++)
					for (int l = lput; l < lmax; l++) {
						addIfValid(ShortIronWingspreadAtom.getInstance(
							options[i].getIndex(), options[j].getIndex(),
							options[k].getIndex(), options[l].getIndex(),
							coercedStrikeCalculator),
							max_spreads
						);
					}
	}

	/**
	 * A strike distance above EPS gives a short vertical with the short leg first; otherwise a
	 * long vertical with the long leg first.
	 */
	private void generateVerticals(OptionRef[] options, int lmin, int lmax, int smin, int smax, int max_spreads)
		throws TooManySpreadsException
	{
		for (int i = lmin; i < lmax; i++)
			for (int j = smin; j < smax; j++)
				if (MarginingAtomBase.getCoercedStrikeDist(mapping, coercedStrikeCalculator, options[i].getIndex(), options[j].getIndex()) > MarginingUtil.EPS)
					addIfValid(ShortVerticalAtom.getInstance(options[j].getIndex(), options[i].getIndex(), coercedStrikeCalculator), max_spreads);
				else
					addIfValid(LongVerticalAtom.getInstance(options[i].getIndex(), options[j].getIndex()), max_spreads);
	}

	/**
	 * Every pair of longs i < k forms the wings around each short j; strike and balance rules are
	 * left to the atom's validation.
	 */
	private void generateLongButterflies(OptionRef[] options, int lmin, int lmax, int smin, int smax, int max_spreads)
		throws TooManySpreadsException
	{
		for (int i = lmin; i < lmax; i++)
			for (int j = smin; j < smax; j++)
				for (int k = i + 1; k < lmax; k++)
					addIfValid(LongButterflyAtom.getInstance(options[i].getIndex(), options[j].getIndex(), options[k].getIndex()), max_spreads);
	}

	/**
	 * Two shorts j < k and two longs i < l of the same side form each candidate condor.
	 */
	private void generateLongCondors(OptionRef[] options, int lmin, int lmax, int smin, int smax, int max_spreads)
		 throws TooManySpreadsException
	{
		for (int i = lmin; i < lmax; i++)
			for (int j = smin; j < smax; j++)
				for (int k = j + 1; k < smax; k++)
					for (int l = i + 1; l < lmax; l++)
						addIfValid(LongCondorAtom.getInstance(options[i].getIndex(), options[j].getIndex(), options[k].getIndex(), options[l].getIndex()), max_spreads);
	}

	/**
	 * Validation runs against current quantities and collects errors instead of throwing; only
	 * valid atoms count toward max_spreads.
	 */
	private void addIfValid(MarginingAtomBase atom, int max_spreads)
		throws TooManySpreadsException
	{
		if (atomValidator.isValid(atom)) {
			// The check precedes the add, so the list never holds more than max_spreads atoms.
			if (spreads.size() == max_spreads)
				throw TOO_MANY_SPREAD_EXCEPTION;
			spreads.add(atom);
		}
	}

	private void regroupVerticals(OptionRef[] options, int smin, int smax, int lmin, int lmax) {
		if (param.isDenySpreads() || smin == smax || lmin == lmax) return;
		// Multiplying strikes by the option type factor of the first short lets one comparison
		// serve both calls and puts.
		var factor = mapping.getMarginableInstrument(options[smin].getIndex()).getMarginableInstrumentType().getOptionTypeFactor();
		int first_greater_long = lmin;
		for (int cur_short = smin; cur_short < smax; cur_short++) {
			var short_option = options[cur_short];
			if (isEmpty(short_option)) continue;

			// The pointer only moves forward, which relies on shorts sorted by factor times
			// strike; it stops at the first long strictly above the current short.
			while (first_greater_long < lmax) {
				if (factor * options[first_greater_long].getCoercedStrike() >= factor * short_option.getCoercedStrike() + MarginingUtil.EPS)
					break;
				first_greater_long ++;
			}

			// Longs at or below the short's level pair as long verticals, nearest strike first,
			// until the short is used up.
			for (int cur_long = first_greater_long - 1; cur_long >= lmin; cur_long--) {
				if (isEmpty(short_option)) break;
				var long_option = options[cur_long];
				if (isEmpty(long_option)) continue;
				if (canMatch(short_option, long_option))
					apply(LongVerticalAtom.getInstance(long_option.getIndex(), short_option.getIndex()));
			}

			// Longs above the short's level then pair as short verticals, nearest first.
			for (int cur_long = first_greater_long; cur_long < lmax; cur_long++) {
				if (isEmpty(short_option)) break;
				var long_option = options[cur_long];
				if (!isEmpty(long_option)) {
					if (canMatch(short_option, long_option))
						apply(ShortVerticalAtom.getInstance(short_option.getIndex(), long_option.getIndex(), coercedStrikeCalculator));
				}
			}
		}
	}

	/**
	 * Outside VIX any short may pair with any long; under VIX both legs need the same expiration.
	 */
	private boolean canMatch(OptionRef short_option, OptionRef long_option) {
		return !param.isVix() || short_option.getExpirationDayId() == long_option.getExpirationDayId();
	}

	/**
	 * Only underlying left after the options are applied; within EPS of zero nothing is applied.
	 */
	private void regroupStock() {
		if (getUnderlyingQuantity() >= MarginingUtil.EPS) {
			if (underlying_type == MarginableInstrumentType.FUTURE)
				apply(LongFutureAtom.getInstance(underlying_index));
			else if (underlying_type == MarginableInstrumentType.FOREX)
				apply(LongForexAtom.getInstance(underlying_index));
			else if (underlying_type == MarginableInstrumentType.FUND)
				apply(LongFundAtom.getInstance(underlying_index));
			else
				apply(LongStockAtom.getInstance(underlying_index));
		} else if (getUnderlyingQuantity() <= -MarginingUtil.EPS) {
			if (underlying_type == MarginableInstrumentType.FUTURE)
				apply(ShortFutureAtom.getInstance(underlying_index));
			else if (underlying_type == MarginableInstrumentType.FOREX)
				apply(ShortForexAtom.getInstance(underlying_index));
			else if (underlying_type == MarginableInstrumentType.FUND)
				apply(ShortFundAtom.getInstance(underlying_index));
			else
				apply(ShortStockAtom.getInstance(underlying_index));
		}
	}

	private void regroupLongOptions(OptionRef[] options, int lmin, int lmax) {
		for (int li = lmin; li < lmax; li++) {
			var l = options[li];
			if (!isEmpty(l))
				apply(LongOptionAtom.getInstance(l.getIndex()));
		}
	}

	private void regroupShortOptions(OptionRef[] options, int smin, int smax) {
		for (int si = smin; si < smax; si++) {
			var s = options[si];
			if (!isEmpty(s))
				apply(ShortOptionAtom.getInstance(s.getIndex()));
		}
	}

	/**
	 * Each covered call consumes long underlying, so the loop stops once less than EPS equivalents
	 * remain.
	 */
	private void regroupLongCallCovered(OptionRef[] options, int smin, int smax) {
		for (int si = smin; si < smax; si++) {
			if (getUnderlyingQuantity() < MarginingUtil.EPS)
				break; // no long underlying left
			var s = options[si];
			if (!isEmpty(s))
				apply(LongCallCoveredAtom.getInstance(underlying_index, s.getIndex()));
		}
	}

	/**
	 * Mirrors covered calls, using short underlying for short puts; it stops once the underlying
	 * is no longer below -EPS.
	 */
	private void regroupShortPutCovered(OptionRef[] options, int smin, int smax) {
		if (param.isDenySpreads())
			return;
		for (int si = smin; si < smax; si++) {
			if (getUnderlyingQuantity() > -MarginingUtil.EPS)
				break; // no short underlying left
			var s = options[si];
			if (!isEmpty(s))
				apply(ShortPutCoveredAtom.getInstance(underlying_index, s.getIndex(), coercedStrikeCalculator));
		}
	}

	/**
	 * Two-pointer merge of shorts and later-dated longs, both ascending by strike: the side with
	 * the lower strike (or an empty entry) advances, and equal strikes within EPS pair as a
	 * vertical. For example, shorts 100 and 105 with a long 105 skip 100 and pair 105 with 105.
	 */
	private void regroupLongCallCalendars(OptionRef[] options, int smin, int smax, int lmin, int lmax) {
		if (param.isVix() || param.isDenySpreads())
			return;
		int si = smin;
		int li = lmin;

		while (si < smax && li < lmax) {
			var s = options[si];
			var l = options[li];
			if (isEmpty(s) || s.getCoercedStrike() <= l.getCoercedStrike() - MarginingUtil.EPS) {
				si ++;
				continue;
			}
			if (isEmpty(l) || l.getCoercedStrike() <= s.getCoercedStrike() - MarginingUtil.EPS) {
				li ++;
				continue;
			}
			// A failed apply moves to the next long; otherwise the same pair is retried until one
			// side is empty.
			if (!apply(LongVerticalAtom.getInstance(l.getIndex(), s.getIndex())))
				li ++;
		}
	}

	/**
	 * Mirror of the call calendar with reversed comparisons, which relies on puts running in
	 * descending strike order.
	 */
	private void regroupLongPutCalendars(OptionRef[] options, int smin, int smax, int lmin, int lmax) {
		if (param.isVix() || param.isDenySpreads())
			return;
		int si = smin;
		int li = lmin;

		while (si < smax && li < lmax) {
			var s = options[si];
			var l = options[li];
			if (isEmpty(s) || s.getCoercedStrike() >= l.getCoercedStrike() + MarginingUtil.EPS) {
				si ++;
				continue;
			}
			if (isEmpty(l) || l.getCoercedStrike() >= s.getCoercedStrike() + MarginingUtil.EPS) {
				li ++;
				continue;
			}
			if (!apply(LongVerticalAtom.getInstance(l.getIndex(), s.getIndex())))
				li ++;
		}
	}

	/**
	 * Pairs short calls with short puts in three passes: first within the current expiration
	 * group, then, except under VIX, each leftover short call or put with opposite-side shorts
	 * from the whole range outside the group.
	 */
	private void regroupShortStrangles(OptionRef[] options, int scmin, int scput, int scmax, int smin, int smax) {
		if (param.isDenySpreads() || param.isCashOnly())
			return;
		// On a failed apply the side whose signed coerced quantity is lower advances; quantities
		// of shorts are negative here.
		for (int sci = scmin, spi = scput; sci < scput && spi < scmax;) {
			var sc = options[sci];
			if (isEmpty(sc)) {
				sci ++;
				continue;
			}
			var sp = options[spi];
			if (isEmpty(sp)) {
				spi ++;
				continue;
			}
			if (!apply(ShortStrangleAtom.getInstance(sc.getIndex(), sp.getIndex()))) {
				if (getCoercedQuantity(sc) < getCoercedQuantity(sp))
					sci ++;
				else
					spi ++;
			}
		}

		// Cross-expiration strangles are not grouped under VIX.
		if (param.isVix())
			return; // not supported

		for (int sci = scmin; sci < scput; sci++) {
			var sc = options[sci];
			if (isEmpty(sc))
				continue;
			// Scans from the end of the short range and skips calls and options of the current
			// group; after a success the same put is retried until apply fails.
			for (int spi = smax - 1; spi >= smin;) {
				var sp = options[spi];
				if (isEmpty(sp) || !sp.isPut() || spi >= scmin && spi < scmax) {
					spi--;
					continue;
				}
				if (!apply(ShortStrangleAtom.getInstance(sc.getIndex(), sp.getIndex())))
					spi--;
				if (isEmpty(sc))
					break;
			}
		}
		for (int spi = scput; spi < scmax; spi++) {
			var sp = options[spi];
			if (isEmpty(sp))
				continue;
			for (int sci = smax - 1; sci >= smin;) {
				var sc = options[sci];
				if (isEmpty(sc) || sc.isPut() || sci >= scmin && sci < scmax) {
					sci--;
					continue;
				}
				if (!apply(ShortStrangleAtom.getInstance(sc.getIndex(), sp.getIndex())))
					sci--;
				if (isEmpty(sp))
					break;
			}
		}
	}

	/**
	 * Condors are grouped only when spreads are allowed, unbalanced grouping is denied, and there
	 * are at least two shorts and two longs.
	 */
	private boolean isSkipCondorGrouping(int smin, int smax, int lmin, int lmax) {
		return param.isDenySpreads() || !param.isDenyUnbalanced() || smax - smin < 2 || lmax - lmin < 2;
	}

	/**
	 * For example, l1 = 100, s1 = 105 and s2 = 110 give d1 = 5, so only a long at 115 (within EPS)
	 * completes the condor.
	 */
	private void regroupLongCallCondors(OptionRef[] options, int smin, int smax, int lmin, int lmax) {
		// Long Call Condor: l1 < s1 < s2 < l2 with l2 - s2 equal to s1 - l1, same expiry for s1 and s2,
		// and l2 expiry equal to s2 expiry unless l1 and s1 have same expiry
		if (isSkipCondorGrouping(smin, smax, lmin, lmax))
			return;
		for (int l1 = lmin; l1 < lmax - 1; l1++) {
			if (isEmpty(options[l1])) continue;
			nextl1:
			for (int s1 = smin; s1 < smax - 1; s1++) { // k1
				if (isEmpty(options[s1])) continue;
				if (options[l1].getCoercedStrike() >= options[s1].getCoercedStrike() - MarginingUtil.EPS) continue; // need l1 < s1

				// l2 restarts at l1 + 1 for each s1 and only moves forward across s2, which relies
				// on ascending strikes.
				int l2 = l1 + 1;
				double d1 = options[s1].getCoercedStrike() - options[l1].getCoercedStrike();
				nexts1:
				for (int s2 = s1 + 1; s2 < smax; s2++) { // k2
					if (isEmpty(options[s2]) || options[s2].getExpirationDayId() != options[s1].getExpirationDayId()) continue;
					if (options[s1].getCoercedStrike() >= options[s2].getCoercedStrike() - MarginingUtil.EPS) // need s1 < s2
						continue;

					// Skips to the first non-empty long with a matching expiration whose width
					// above s2 is at least d1 - EPS.
					while (l2 < lmax) {
						if (isEmpty(options[l2])) {
							l2 ++;
							continue;
						}
						if ((options[l2].getExpirationDayId() == options[s2].getExpirationDayId() || options[s1].getExpirationDayId() == options[l1].getExpirationDayId())
								&& !(options[l2].getCoercedStrike() - options[s2].getCoercedStrike() <= d1 - MarginingUtil.EPS))
							break; // first matching long with l2 - s2 not less than s1 - l1
						l2 ++;
					}
					if (l2 == lmax) break; // no long calls that match

					// Applies while the width stays below d1 + EPS, so only equal widths within
					// EPS form condors.
					while (l2 < lmax) {
						if (options[l2].getCoercedStrike() - options[s2].getCoercedStrike() >= d1 + MarginingUtil.EPS) // need l2 - s2 < s1 - l1 + 0.001
							break;
						if (!isEmpty(options[l2]) && (options[l2].getExpirationDayId() == options[s2].getExpirationDayId() || options[s1].getExpirationDayId() == options[l1].getExpirationDayId())) {
							apply(LongCondorAtom.getInstance(options[l1].getIndex(), options[s1].getIndex(), options[s2].getIndex(), options[l2].getIndex()));
							// The labels exit to the next l1 or the next s1 as soon as that leg is
							// used up.
							if (isEmpty(options[l1])) break nextl1;
							if (isEmpty(options[s1])) break nexts1;
							if (isEmpty(options[s2])) break;
						}
						l2 ++;
					}
				}
			}
		}
	}

	/**
	 * Mirror for puts with d1 negative; for example, l1 = 100, s1 = 95 and s2 = 90 give d1 = -5,
	 * so l2 must be 85.
	 */
	private void regroupLongPutCondors(OptionRef[] options, int smin, int smax, int lmin, int lmax) {
		// Long Put Condor: l1 > s1 > s2 > l2 with s2 - l2 equal to l1 - s1, same expiry for s1 and s2,
		// and l2 expiry equal to s2 expiry unless l1 and s1 have same expiry
		if (isSkipCondorGrouping(smin, smax, lmin, lmax))
			return;
		for (int l1 = lmin; l1 < lmax - 1; l1++)  {
			if (isEmpty(options[l1])) continue;
			nextl1:
			for (int s1 = smin; s1 < smax - 1; s1++) { // k1
				if (isEmpty(options[s1])) continue;
				if (options[l1].getCoercedStrike() <= options[s1].getCoercedStrike() + MarginingUtil.EPS) // need l1 > s1
					continue;

				int l2 = l1 + 1;
				double d1 = options[s1].getCoercedStrike() - options[l1].getCoercedStrike();
				nexts1:
				for (int s2 = s1 + 1; s2 < smax; s2++) { // k2
					if (isEmpty(options[s2]) || options[s2].getExpirationDayId() != options[s1].getExpirationDayId()) continue;
					if (options[s1].getCoercedStrike() <= options[s2].getCoercedStrike() + MarginingUtil.EPS) // need s1 > s2
						continue;
					while (l2 < lmax) {
						if (isEmpty(options[l2])) {
							l2 ++;
							continue;
						}
						if ((options[l2].getExpirationDayId() == options[s2].getExpirationDayId() || options[s1].getExpirationDayId() == options[l1].getExpirationDayId())
								&& !(options[l2].getCoercedStrike() - options[s2].getCoercedStrike() >= d1 + MarginingUtil.EPS))
							break; // first matching long with l2 - s2 not greater than s1 - l1
						l2 ++;
					}
					if (l2 == lmax) break; // no long puts that match

					while (l2 < lmax) {
						if (options[l2].getCoercedStrike() - options[s2].getCoercedStrike() <= d1 - MarginingUtil.EPS) break;
						if (!isEmpty(options[l2]) && (options[l2].getExpirationDayId() == options[s2].getExpirationDayId() || options[s1].getExpirationDayId() == options[l1].getExpirationDayId())) {
							apply(LongCondorAtom.getInstance(options[l1].getIndex(), options[s1].getIndex(), options[s2].getIndex(), options[l2].getIndex()));
							if (isEmpty(options[l1])) break nextl1;
							if (isEmpty(options[s1])) break nexts1;
							if (isEmpty(options[s2])) break;
						}
						l2 ++;
					}
				}
			}
		}
	}

	/**
	 * For each short, lower-strike longs are wings l1, scanned from nearest downward, and longs
	 * strictly above are wings l2; isButterflyViolated filters pairs. For example, longs 95, 100,
	 * 105 and 110 around a short at 105 give l1 in {100, 95} and l2 = 110.
	 */
	private void regroupLongCallButterflies(OptionRef[] options, int smin, int smax, int lmin, int lmax) {
		if (param.isDenySpreads() || smax == smin || lmax - lmin < 2)
			return;
		int l1max = lmin;
		for (int si = smin; si < smax; si++) {
			var s = options[si];
			if (isEmpty(s))
				continue;
			// l1max only moves forward across shorts, which relies on shorts ascending by strike.
			while (l1max < lmax) {
				if (options[l1max].getCoercedStrike() > s.getCoercedStrike() - MarginingUtil.EPS)
					break;
				l1max ++;
			}

			if (l1max == lmin)
				continue; // no long calls less than current short call

			// A long at the short's own strike is neither wing: l2min needs a strike at least EPS
			// above and a non-empty entry.
			int l2min = l1max;
			while (l2min < lmax) {
				if (options[l2min].getCoercedStrike() >= s.getCoercedStrike() + MarginingUtil.EPS && !isEmpty(options[l2min]))
					break;
				l2min ++;
			}

			if (l2min == lmax)
				continue; // no long calls greater

			nextl1:
			for (int l1i = l1max; --l1i >= lmin;) {
				var l1 = options[l1i];
				if (isEmpty(l1))
					continue;

				for (int l2i = l2min; l2i < lmax; l2i++) {
					var l2 = options[l2i];
					if (isEmpty(l2))
						continue;
					if (!isButterflyViolated(l1, s, l2)) {
						apply(LongButterflyAtom.getInstance(l1.getIndex(), s.getIndex(), l2.getIndex()));
						if (isEmpty(s)) break nextl1;
						if (isEmpty(l1)) break;
					}
				}
			}
		}
	}

	/**
	 * Mirror of the call butterfly, with higher-strike longs as l1 and lower-strike longs as l2.
	 */
	private void regroupLongPutButterflies(OptionRef[] options, int smin, int smax, int lmin, int lmax) {
		if (param.isDenySpreads() || smax == smin || lmax - lmin < 2)
			return;
		int l1max = lmin;
		for (int si = smin; si < smax; si++) {
			var s = options[si];
			if (isEmpty(s))
				continue;
			while (l1max < lmax) {
				if (options[l1max].getCoercedStrike() < s.getCoercedStrike() + MarginingUtil.EPS)
					break;
				l1max ++;
			}

			if (l1max == lmin)
				continue; // no long puts more than current short put

			int l2min = l1max;
			while (l2min < lmax) {
				if (options[l2min].getCoercedStrike() <= s.getCoercedStrike() - MarginingUtil.EPS && !isEmpty(options[l2min]))
					break;
				l2min ++;
			}

			if (l2min == lmax)
				continue; // no long puts less

			nextl1:
			for (int l1i = l1max; --l1i >= lmin;) {
				var l1 = options[l1i];
				if (isEmpty(l1))
					continue;

				for (int l2i = l2min; l2i < lmax; l2i++) {
					var l2 = options[l2i];
					if (isEmpty(l2))
						continue;
					if (isButterflyViolated(l1, s, l2))
						continue;
					apply(LongButterflyAtom.getInstance(l1.getIndex(), s.getIndex(), l2.getIndex()));
					if (isEmpty(s)) break nextl1;
					if (isEmpty(l1)) break;
				}
			}
		}
	}

	/**
	 * Balance and expiration rules apply only when unbalanced grouping is denied; VIX additionally
	 * requires all three legs to share one expiration.
	 */
	private boolean isButterflyViolated(OptionRef l1, OptionRef s, OptionRef l2) {
		boolean expiration_violation = false;
		boolean unbalanced_violation = false;
		if (param.isDenyUnbalanced()) {
			// Zero distance means equal wings; for example, 2 * 105 - 100 - 110 = 0 passes, while
			// 2 * 105 - 95 - 110 = 5 is unbalanced.
			var dist = 2 * s.getCoercedStrike() - l1.getCoercedStrike() - l2.getCoercedStrike();
			unbalanced_violation = Math.abs(dist) > MarginingUtil.EPS;

			// at least one long leg must have the expiry of the short leg
			expiration_violation = l1.getExpirationDayId() != s.getExpirationDayId() && l2.getExpirationDayId() != s.getExpirationDayId();
		}
		if (param.isVix())
			expiration_violation |= l1.getExpirationDayId() != l2.getExpirationDayId() || l2.getExpirationDayId() != s.getExpirationDayId();

		return unbalanced_violation || expiration_violation;
	}

	/**
	 * For each short call, finds the first non-empty long call above it and, for each short put,
	 * the first non-empty long put below it, then walks both long lists as pairs. If a short call
	 * has no long call above, later short calls cannot either, so the method returns.
	 */
	private void regroupShortIronWingspreads(OptionRef[] options, int smin, int sput, int smax, int lmin, int lput, int lmax) {
		if (param.isDenySpreads())
			return;

		int lcmin = lmin;
		for (int sci = smin; sci < sput; sci++) {
			var sc = options[sci];
			if (isEmpty(sc))
				continue;
			while (lcmin < lput) {
				if (options[lcmin].getCoercedStrike() >= sc.getCoercedStrike() + MarginingUtil.EPS && !isEmpty(options[lcmin]))
					break;
				lcmin ++;
			}

			if (lcmin == lput)
				return; // no long call above the short call

			int lpmin = lput;
			for (int spi = sput; spi < smax; spi++) {
				var sp = options[spi];
				if (isEmpty(sp))
					continue;
				while (lpmin < lmax) {
					if (options[lpmin].getCoercedStrike() <= sp.getCoercedStrike() - MarginingUtil.EPS && !isEmpty(options[lpmin]))
						break;
					lpmin ++;
				}

				if (lpmin == lmax)
					continue;

				for (int lci = lcmin, lpi = lpmin; lci < lput && lpi < lmax;) {
					var lc = options[lci];
					if (isEmpty(lc)) {
						lci ++;
						continue;
					}
					var lp = options[lpi];
					if (isEmpty(lp)) {
						lpi ++;
						continue;
					}
					if (isShortIronViolated(lc, sc, lp, sp)) {
						// On a rejected pair, the side with more remaining longs advances; for
						// example, 3 calls left against 2 puts moves the call pointer.
						if (lput - lci >= lmax - lpi) // number of available calls vs number of available puts
							lci ++;
						else
							lpi ++;
						continue;
					}
					// When nothing is applied, the long-put pointer advances only if the long
					// put's signed quantity is below the short put's; otherwise this short put is
					// left.
					if (!apply(ShortIronWingspreadAtom.getInstance(sc.getIndex(), lc.getIndex(), sp.getIndex(), lp.getIndex(), coercedStrikeCalculator))) {
						if (getCoercedQuantity(lp) < getCoercedQuantity(sp)) // whether to grow puts for the current sp
							lpi ++;
						else
							break;
					}
					if (isEmpty(sc) || isEmpty(sp))
						break;
				}
			}
		}
	}

	/**
	 * Both shorts must share an expiration, and each long wing must not sit beyond the opposite
	 * short.
	 */
	private boolean isShortIronViolated(OptionRef lc, OptionRef sc, OptionRef lp, OptionRef sp) {
		boolean strike_violation, expiration_violation;

		{
			expiration_violation =
				sc.getExpirationDayId() != sp.getExpirationDayId();

			// The base strike violation requires both: the long call at or below the short put,
			// and the long put at or above the short call.
			strike_violation =
				lc.getCoercedStrike() <= sp.getCoercedStrike() - MarginingUtil.EPS &&
					lp.getCoercedStrike() >= sc.getCoercedStrike() + MarginingUtil.EPS;
		}

		if (param.isVix())
			expiration_violation |=
				lc.getExpirationDayId() != sc.getExpirationDayId() ||
					lp.getExpirationDayId() != sp.getExpirationDayId();

		// When unbalanced grouping is denied, at least one long leg needs its short's expiration,
		// and unless the legs coincide pairwise, the short call must not be below the short put
		// and both wings must be equally wide. For example, sc 105, lc 110, sp 95 and lp 90 give
		// widths 5 and 5.
		if (param.isDenyUnbalanced()) {
			expiration_violation |=
				lc.getExpirationDayId() != sc.getExpirationDayId() &&
					lp.getExpirationDayId() != sp.getExpirationDayId();

			if (Math.abs(sc.getCoercedStrike() - lp.getCoercedStrike()) >= MarginingUtil.EPS ||
				Math.abs(sp.getCoercedStrike() - lc.getCoercedStrike()) >= MarginingUtil.EPS) {
				strike_violation |=
					sc.getCoercedStrike() <  sp.getCoercedStrike() - MarginingUtil.EPS ||
						Math.abs(Math.abs(lc.getCoercedStrike() - sc.getCoercedStrike())
							- Math.abs(lp.getCoercedStrike() - sp.getCoercedStrike())) > MarginingUtil.EPS;
			}
		}

		return strike_violation || expiration_violation;
	}

	// ========== private inner classes ==========

	private class MarginingCombinationHandler implements CombinationHandler<OrderRef> {

		private boolean actualRegrouping;

		public void setActualRegrouping(boolean actualRegrouping) {
			this.actualRegrouping = actualRegrouping;
		}

		/**
		 * Every combination is counted; only actual regrouping also evaluates it.
		 */
		@Override
		public void processCombination(int bits) {
			// without actual regrouping combinations are only counted
			if (actualRegrouping)
				regroupComboAndUpdateWorst(bits);
			combo_count ++;
		}

		/**
		 * Bit i of bits marks orders[i] as selected among the orders before index; target is the
		 * same orders array the combinatee hands out.
		 */
		@Override
		public boolean isValidCombination(OrderRef[] target, int index, int bits) {
			// At most one order per non-zero group can be selected.
			var group_id = target[index].getGroupId();
			if (group_id != 0) {
				// an order cannot be combined with an already selected order of the same group
				for (int i = 0; i < index; i++)
					if ((bits & (1 << i)) != 0 && group_id == orders[i].getGroupId())
						return false;
			}

			// Only triggers sitting at earlier indexes are checked: an order is rejected when such
			// a trigger was left out.
			var trigger_order_id = target[index].getTriggerOrderId();
			if (trigger_order_id != 0) {
				// an order cannot be selected when its trigger order was skipped
				for (int i = 0; i < index; i++)
					if ((bits & (1 << i)) == 0 && trigger_order_id == orders[i].getOrderId())
						return false;
			}
			return true;
		}

		/**
		 * Each executeTrade here is undone by rollbackTrade in the matching afterRecombinate.
		 */
		@Override
		public void beforeRecombinate(OrderRef obj) {
			if (actualRegrouping)
				executeTrade(obj); // Unconditional addition to the end of order stack
		}

		@Override
		public void afterRecombinate(OrderRef obj) {
			if (actualRegrouping)
				rollbackTrade(obj);
		}
	}

	/**
	 * Collects validation errors as a flag instead of failing, and doubles as a quantity
	 * accumulator for computing minimum contract sizes.
	 */
	private class AtomValidator implements
		MarginableQuantitiesAccumulator,
		MarginingAtomBase.Validation
	{
		boolean is_valid;

		/**
		 * Resets the flag, then runs both validations, so any error callback marks the atom
		 * invalid.
		 */
		public boolean isValid(MarginingAtomBase atom) {
			is_valid = true;
			atom.validateComposite(this, mapping, param, coercedStrikeCalculator);
			atom.validateQuantities(this, quantities);
			return is_valid;
		}

		@Override
		public void error(MarginingAtom atom, String error) {
			is_valid = false;
		}

		double contract_size;

		/**
		 * Accumulates one unit of the atom and lets addCoercedQuantity grow the size to a common
		 * multiple of its components' contract sizes.
		 */
		public double getMinimumContractSize(MarginingAtomBase atom) {
			contract_size = 1;
			atom.accumulateQuantities(this, 1, Double.POSITIVE_INFINITY, param, pricing, mapping, coercedStrikeCalculator);
			return contract_size;
		}

		@Override
		public void addCoercedQuantity(int component_index, double qty) {
			var cur_contract_size = mapping.getMarginableInstrument(component_index).getContractSize();
			// Multiplies by the smallest integer making the size a whole multiple of this
			// component's size. For example, 100 then 150: ratio 2/3 needs multiplier 3, giving
			// 300.
			var ratio = contract_size / cur_contract_size;
			var multiplier  = 1;
			while (Math.abs(multiplier * ratio - Math.floor(multiplier * ratio + MarginingUtil.EPS)) > MarginingUtil.EPS)
				multiplier ++;
			contract_size *= multiplier;
		}

		@Override
		public void addLoan(double loan) {
			// does nothing
		}
	}

	/**
	 * Thrown only as the shared TOO_MANY_SPREAD_EXCEPTION to abort spread generation.
	 */
	private static class TooManySpreadsException extends Exception {
		public TooManySpreadsException() {
			setStackTrace(new StackTraceElement[0]);
		}
	}

	/**
	 * Accumulator callback used by fillSimplexTable; m and index are fields because
	 * addCoercedQuantity receives only a component and a quantity.
	 */
	private class SimplexTableFiller implements MarginableQuantitiesAccumulator {

		@Override
		public void addCoercedQuantity(int component_index, double qty) {
			// Writes the absolute per-unit quantity into the component's row in the current
			// spread's column.
			table[(strike_number.get(component_index) + 1) * m + index] = Math.abs(qty);
		}

		@Override
		public void addLoan(double loan) {
			// does nothing
		}

		// Loop-shared variables
		private int m;
		private int index;

		/**
		 * Fills columns 1 to m - 1 in spread order, one unit per spread with zero loan available.
		 */
		public void fillSimplexTable() {
			m = spreads.size() + 1;
			index = 1;
			while (index < m) {
				spreads.get(index - 1).accumulateQuantities(this, 1, 0, param, pricing, mapping, coercedStrikeCalculator);
				// Row 0 holds the negated per-unit margin, computed with unlimited loan.
				table[index] = -spreads.get(index - 1).getMargin(1, Double.POSITIVE_INFINITY, param, pricing, mapping, coercedStrikeCalculator);
				index++;
			}
		}
	}
}
