package com.fenvetro.margining;

import com.fenvetro.margining.kit.MarginableMappingFactory;
import com.fenvetro.margining.kit.MarginableQuantitiesFactory;
import com.fenvetro.margining.kit.MarginingAtomBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

/**
 * The <code>OrderProfile</code> class represents a profit/loss chart for the given
 * orders grouped by combination rule.
 */
public class OrderProfile implements Serializable {
	private static final long serialVersionUID = -3208457653042156595L;

	/**
	 * Empty order profile that corresponds to orders that do not contribute risk.
	 */
	public static final OrderProfile EMPTY = new OrderProfile();

// Instance Fields

	private boolean hasOptions;
	private double maximum = Double.NaN;
	private double minimum = Double.NaN;

	private double cost = Double.NaN;
	private double commission = Double.NaN;
	private double fee = Double.NaN;

	private int pointCount;
	private double[] points;

	private Set<? extends MarginableOrder> resultSet;

// Constructors and Public Getters/Setters

	private OrderProfile() {}

	/**
	 * Returns <code>true</code> if orders in this order profile have options.
	 *
	 * @return <code>true</code> if orders in this order profile have options.
	 */
	public boolean hasOptions() {
		return hasOptions;
	}

	/**
	 * Returns maximum profit. The value is <code>NaN</code> if the profile is not available.
	 *
	 * @return maximum profit.
	 * @see #getMinimum()
	 */
	public double getMaximum() {
		return maximum;
	}

	/**
	 * Returns minimum profit (a negative value is a loss).
	 * The value is <code>NaN</code> if the profile is not available.
	 *
	 * @return minimum profit.
	 * @see #getMaximum()
	 */
	public double getMinimum() {
		return minimum;
	}

	/**
	 * Returns total cost of the selected combination of orders.
	 *
	 * @return total orders cost.
	 */
	public double getCost() {
		return cost;
	}

	/**
	 * @return total orders commission.
	 */
	public double getCommission() {
		return commission;
	}
    
    /**
     * @return total orders fees.
     */
    public double getFee() {
        return fee;
    }

	/**
	 * Returns number of points at which profit/loss chart crosses zero for an infinite range of underlying price.
	 * The value is zero if the profile is not available or if more than one combination of orders was analyzed.
	 *
	 * @return number of points at which profit/loss chart crosses zero.
	 */
	public int getPointCount() {
		return pointCount;
	}

	/**
	 * Returns position of a point at which profit/loss chart crosses zero for an infinite range of underlying price.
	 *
	 * @param index index of the point at which the profit/loss chart crosses zero.
	 * @return position of a point.
	 */
	public double getPoint(int index) {
		// Valid only for index below getPointCount(). points is null until a first point is added.
		return points[index];
	}

	/**
	 * Returns set of orders of the combination with the largest total of cost, commission and fee.
	 *
	 * @return set of orders.
	 */
	public Set<? extends MarginableOrder> getResultSet() {
		// The field stays null for EMPTY and when every combination was empty.
		return resultSet == null ? Collections.emptySet() : resultSet;
	}

// Static Factory Methods

	/**
	 * Creates <code>OrderProfile</code> for a specified list of orders.
	 *
	 * @param pricing current prices
	 * @param orders orders to construct profile for
	 * @param commissions commissions for the given orders
	 * @param coercedStrikeCalculator calculator for coerced strikes
	 * @return created <code>OrderProfile</code> instance
	 * @throws NullPointerException if <code>orders</code> parameter is null
	 */
	public static OrderProfile createProfile(
		GeneralPricing pricing, List<? extends MarginableOrder> orders,
		Map<? extends MarginableOrder, Double> commissions,
		CoercedStrikeCalculator coercedStrikeCalculator)
	{
		// This overload uses multiplier 1 and rate 1, and applies no fees and no rate conversion.
		return new Calculator(pricing, 1, orders, commissions, Collections.emptyMap(), 1, Collections.emptyMap(), coercedStrikeCalculator).calculate();
	}

	/**
	 * Creates <code>OrderProfile</code> for a specified list of orders.
	 *
	 * @param pricing current prices
	 * @param underlying underlying instrument whose multiplier is used, or <code>null</code>
	 *              to use a multiplier of 1.
	 * @param orders orders to construct profile for
	 * @param commissions commissions for the given orders
	 * @param coercedStrikeCalculator calculator for coerced strikes
	 * @return created <code>OrderProfile</code> instance
	 * @throws NullPointerException if <code>orders</code> parameter is null
	 */
	public static OrderProfile createProfile(
		GeneralPricing pricing, MarginableInstrument underlying, List<? extends MarginableOrder> orders,
		Map<? extends MarginableOrder, Double> commissions,
		CoercedStrikeCalculator coercedStrikeCalculator)
	{
		return createProfile(pricing, underlying, orders, commissions, Collections.emptyMap(),
            1, Collections.emptyMap(), coercedStrikeCalculator);
	}

	/**
	 * Creates <code>OrderProfile</code> for a specified list of orders.
	 *
	 * @param pricing current prices
	 * @param underlying underlying instrument whose multiplier is used, or <code>null</code>
	 *              to use a multiplier of 1.
	 * @param orders orders to construct profile for
	 * @param commissions commissions for the given orders
	 * @param underlying_rate additional multiplier applied to the underlying multiplier.
	 * @param rates conversion rates for the given orders
	 * @param coercedStrikeCalculator calculator for coerced strikes
	 * @return created <code>OrderProfile</code> instance
	 * @throws NullPointerException if <code>orders</code> parameter is null
	 */
	@Deprecated
	public static OrderProfile createProfile(
		GeneralPricing pricing, MarginableInstrument underlying, List<? extends MarginableOrder> orders,
		Map<? extends MarginableOrder, Double> commissions, double underlying_rate,
		Map<? extends MarginableOrder, Double> rates,
		CoercedStrikeCalculator coercedStrikeCalculator)
	{
		return createProfile(pricing, underlying, orders, commissions, Collections.emptyMap(), underlying_rate, rates, coercedStrikeCalculator);
	}

    /**
	 * Creates <code>OrderProfile</code> for a specified list of orders.
	 *
	 * @param pricing current prices
	 * @param underlying underlying instrument whose multiplier is used, or <code>null</code>
	 *              to use a multiplier of 1.
	 * @param orders orders to construct profile for
	 * @param commissions commissions for the given orders
	 * @param fees fees for the given orders
	 * @param underlying_rate additional multiplier applied to the underlying multiplier.
	 * @param rates conversion rates for the given orders
	 * @param coercedStrikeCalculator calculator for coerced strikes
	 * @return created <code>OrderProfile</code> instance
	 * @throws NullPointerException if <code>orders</code> parameter is null
	 */
	public static OrderProfile createProfile(
          GeneralPricing pricing, MarginableInstrument underlying, List<? extends MarginableOrder> orders,
          Map<? extends MarginableOrder, Double> commissions, Map<? extends MarginableOrder, Double> fees, double underlying_rate,
          Map<? extends MarginableOrder, Double> rates,
          CoercedStrikeCalculator coercedStrikeCalculator)
      {
          return new Calculator(pricing, underlying != null ? underlying.getMultiplier() : 1,
            orders, commissions, fees, underlying_rate, rates, coercedStrikeCalculator).calculate();
      }

// Static Utility Classes

	private static class Calculator {
// Permanent Configuration

		private final GeneralPricing pricing;
		private final double underlying_dv;
		private final List<? extends MarginableOrder> orders;
		private final Map<? extends MarginableOrder, Double> commissions;
        private final Map<? extends MarginableOrder, Double> fees;
		private final Map<? extends MarginableOrder, Double> rates;

		private final MarginableMappingFactory mapping = new MarginableMappingFactory();
		private final MarginableQuantitiesFactory quantities = new MarginableQuantitiesFactory();
		private final List<MarginableOrder> cur_orders = new ArrayList<MarginableOrder>();
		private final boolean[] in_cur;
		private final OrderProfile result = new OrderProfile();

		private final CoercedStrikeCalculator coercedStrikeCalculator;

// State

		private double[] strikes;
		private double[] slopes;

		private int combo_cnt;

// Constructor

		Calculator(
			GeneralPricing pricing, double underlying_dv, List<? extends MarginableOrder> orders,
			Map<? extends MarginableOrder, Double> commissions, Map<? extends MarginableOrder, Double> fees, double underlying_rate,
			Map<? extends MarginableOrder, Double> rates,
			CoercedStrikeCalculator coercedStrikeCalculator)
		{
			this.pricing = pricing;
			// Example: multiplier 100 and rate 1.2 give 120 per unit of underlying price move.
			this.underlying_dv = underlying_dv * underlying_rate;
			this.orders = orders;
			this.commissions = commissions;
            this.fees = fees;
			this.rates = rates;
			in_cur = new boolean[orders.size()];
			this.coercedStrikeCalculator = coercedStrikeCalculator;
		}

		/**
		 * Every subset of orders that satisfies the trigger, pair, over-flatten, OCO and replace
		 * rules is tried. The cost is 2^n in the number of orders. If no order has a nonzero
		 * working fraction and at least one component, the shared EMPTY instance is returned, with
		 * NaN extremes and no points.
		 */
		OrderProfile calculate() {
			// check for all zero or without components and get option flag
			boolean non_empty = false;
			for (MarginableOrder order : orders)
				if (order.getWorkingFraction() != 0 && order.getComponentCount() != 0) {
					mapping.addAll(order);
					non_empty = true;
					// remember if the order has options
					for (int j = 0; j < order.getComponentCount(); j++)
						if (order.getMarginableInstrument(j).getMarginableInstrumentType().getOptionTypeFactor() != 0)
							result.hasOptions = true;
				}
			if (!non_empty)
				return EMPTY;
			// initially reset all variables
			int n = mapping.getComponentCount();
			strikes = new double[n];
			slopes = new double[n];
			quantities.initZero(n);
			result.maximum = Double.NEGATIVE_INFINITY;
			result.minimum = Double.POSITIVE_INFINITY;
			result.cost = Double.NEGATIVE_INFINITY;
			result.commission = Double.NEGATIVE_INFINITY;
			// try all combinations
			combo_cnt = 0;
			tryCombo(0, 0, 0, 0);
			return result;
		}

	    double getCost(MarginableOrder order) {
	    	MarginablePricing marginablePricing = new MarginablePricing() {
		        @Override
		        public int getComponentCount() {
			        return mapping.getComponentCount();
		        }

		        @Override
		        public double getUnderlyingPrice() {
			        // Costs are priced from component prices alone, so the underlying price is
			        // left as NaN.
			        return Double.NaN;
		        }

		        @Override
		        public double getComponentPrice(int component_index) {
			        return pricing.getPrice(mapping.getMarginableInstrument(component_index));
		        }
	        };
		    MarginingAtomBase marginingAtomBase = MarginingUtil.createOrderCostAtom(order, mapping, coercedStrikeCalculator, false);
		    double cost = marginingAtomBase.getMargin(order.getWorkingFraction(), 0, null, marginablePricing, mapping, coercedStrikeCalculator);
		    return convert(cost, order);
	    }

		double getCommission(MarginableOrder order) {
			Double c = commissions.get(order);
			return convert(c != null ? c : 0, order);
		}

        double getFee(MarginableOrder order) {
            Double f = fees.get(order);
            return convert(f != null ? f : 0, order);
        }

		double convert(double value, MarginableOrder order) {
			Double rate = rates.get(order);
			// Without a rate for the order, the value stays in its own units.
			return rate != null ? rate * value : value;
		}

		void tryCombo(int i, double sum_cost, double sum_commission, double sum_fee) {
			// base case - analyze current combination
			if (i >= orders.size()) {
				calcCombo(sum_cost, sum_commission, sum_fee);
				return;
			}
			// include current order or not
			MarginableOrder order = orders.get(i);
			// We can skip current order only if no active orders depend on it
			// for active orders we have already found all their dependencies among active orders
			// so it is enough to check only dependencies among active orders
			boolean can_go_without = true;
			int m = cur_orders.size();
			for (int j = 0; j < m; j++) {
				MarginableOrder cur_order = cur_orders.get(j);
				// The nonzero check stops orders with no trigger id from matching an order whose
				// id is 0.
				if (cur_order.getTriggerOrderId() != 0 && cur_order.getTriggerOrderId() == order.getOrderId() ||
					(cur_order.isPair() && order.isPair() && cur_order.getOrderGroupId() == order.getOrderGroupId()) ||
					(cur_order.isOverflatten() && order.isOverflatten() && cur_order.getOrderGroupId() == order.getOrderGroupId())) {
					can_go_without = false;
					break;
				}
			}
			// The branch without this order is explored first. It is skipped when an already
			// included order triggers on it or shares its pair or over-flatten group.
			if (can_go_without)
				tryCombo(i + 1, sum_cost, sum_commission, sum_fee);
			// Orders with zero working fraction or no components are only ever left out, never
			// added.
			if (order.getWorkingFraction() == 0 || order.getComponentCount() == 0) {
				return;
			}
			// we cannot add this order to combination under the following conditions:
			// 1. order is not 'alone' in its combine role 'OCO'
			//    (check includes all other OCO orders including itself that keeps it from addition)
			if (order.isOCO() &&
				violatesExclusiveGroup(order, Calculator::isSameGroup)) {
				return;
			}
			// 2. order has 'Replaces' role and replying order (ref = it) is in or this order ref-replaces other in
			if (violatesExclusiveGroup(order, Calculator::isOneReplacesAnother)) {
				return;
			}
			// 3. order has 'Triggers' role and its triggered order is not in
			if (order.getTriggerOrderId() != 0 &&
				violatesUnitedGroup(order, i, Calculator::isOneTriggersAnother)) {
				return;
			}
			// 4. order is a 'pair' and some of its pair orders are not in
			if (order.isPair() &&
				violatesUnitedGroup(order, i, Calculator::isSameGroup)) {
				return;
			}
			// 5. order is a part of an 'over-flatten' group and some of its group orders are not in
			if (order.isOverflatten() &&
				violatesUnitedGroup(order, i, Calculator::isSameGroup)) {
				return;
			}
			// Inclusion updates cur_orders, in_cur and quantities, and the recursive call is
			// followed by undoing all three. Every change here must be reversed below so that
			// sibling branches see the same state.
			cur_orders.add(order);
			in_cur[i] = true;
			quantities.addMapped(mapping, order, order, order.getWorkingFraction());
			tryCombo(i + 1, sum_cost + getCost(order), sum_commission + getCommission(order), sum_fee + getFee(order));
			cur_orders.remove(cur_orders.size() - 1);
			in_cur[i] = false;
			quantities.addMapped(mapping, order, order, -order.getWorkingFraction());
		}

		/**
		 * Only orders before upperIndex are examined, since later ones have not yet been decided.
		 * The first matching earlier order alone decides the result.
		 */
		private boolean violatesUnitedGroup(MarginableOrder order, int upperIndex, BiPredicate<MarginableOrder, MarginableOrder> isUnionGroup) {
			for (int j = 0; j < upperIndex; j++) {
				MarginableOrder curOrder = orders.get(j);
				if (isUnionGroup.test(curOrder, order))
					return !in_cur[j];
			}
			
			return false;
		}
		
		/**
		 * Checks only orders already included. The order itself is not in cur_orders yet.
		 */
		private boolean violatesExclusiveGroup(MarginableOrder order, BiPredicate<MarginableOrder, MarginableOrder> mutuallyExclusive) {
			int m = cur_orders.size();
			for (int j = 0; j < m; j++) {
				MarginableOrder curOrder = cur_orders.get(j);
				if (mutuallyExclusive.test(curOrder, order))
					return true;
			}
			return false;
		}

		private static boolean isSameGroup(MarginableOrder order1, MarginableOrder order2) {
			return order1.getOrderGroupId() == order2.getOrderGroupId();
		}
		
		private static boolean isOneReplacesAnother(MarginableOrder order1, MarginableOrder order2) {
			// True when both orders reference the same order, or when either order is the one the
			// other references. A zero reference id references no order.
			return order2.getRefOrderId() != 0 && (order1.getRefOrderId() == order2.getRefOrderId() || order1.getOrderId() == order2.getRefOrderId()) ||
				order1.getRefOrderId() != 0 && order1.getRefOrderId() == order2.getOrderId();
		}
		
		private static boolean isOneTriggersAnother(MarginableOrder order1, MarginableOrder order2) {
			return order1.getOrderId() == order2.getTriggerOrderId();
		}

		void calcCombo(double sum_cost, double sum_commission, double sum_fee) {
			// An empty selection is not a combination and does not count towards combo_cnt.
			if (cur_orders.isEmpty())
				return;
			combo_cnt++;
			// keep the combination with the largest total of cost, commission and fee
			if (!(sum_cost + sum_commission + sum_fee < result.cost + result.commission + result.fee)) {
				result.cost = sum_cost;
				result.commission = sum_commission;
				result.fee = sum_fee;
				result.resultSet = new HashSet<>(cur_orders);
			}
			// check that there is only one underlying
			int m = cur_orders.size();
			// Comparing neighbours is enough, because equality of underlying symbols carries along
			// the list.
			for (int j = 1; j < m; j++) {
				MarginableOrder cur_order = cur_orders.get(j);
				MarginableOrder prev_order = cur_orders.get(j - 1);
				if (!MarginingUtil.isEqual(prev_order.getUnderlyingSymbol(), cur_order.getUnderlyingSymbol())) {
					profileNotAvailable();
					return;
				}
			}
			// check that there is only one expiration day
			int n = mapping.getComponentCount();
			MarginableInstrument prev = null;
			for (int i = 0; i < n; i++) {
				// Quantities below 0.001 in absolute value count as zero in both the expiration
				// check and the profile.
				if (Math.abs(quantities.getCoercedComponentQuantity(i)) > MarginingUtil.EPS) {
					MarginableInstrument cur = mapping.getMarginableInstrument(i);
					if (prev != null && cur.getExpirationDayId() != prev.getExpirationDayId() &&
						cur.getMarginableInstrumentType().getOptionTypeFactor() != 0 &&
						prev.getMarginableInstrumentType().getOptionTypeFactor() != 0)
					{
						profileNotAvailable();
						return;
					}
					if (cur.getMarginableInstrumentType().getOptionTypeFactor() != 0)
						prev = cur;
				}
			}
			// Here we need to collect all components, construct strike/delta arrays
			// for a piece-wise linear analysis. The profit/loss at zero underlying price
			// is stored in base and the slope of the first segment in slope.
			double base = -sum_cost;
			double slope = 0;
			int cnt = 0;
			for (int i = 0; i < n; i++) {
				double shares = quantities.getCoercedComponentQuantity(i);
				if (Math.abs(shares) < MarginingUtil.EPS)
					continue;
				MarginableInstrument component = mapping.getMarginableInstrument(i);
				if (component.getMarginableInstrumentType().getOptionTypeFactor() == 0)
					slope += quantities.getCoercedComponentQuantity(i) * underlying_dv;
				else {
					double strike = component.getCoercedStrike(coercedStrikeCalculator);
					int j = cnt++;
					// Insertion sort keeps strikes ascending, with each strike's slope change
					// moved alongside it. cnt never exceeds n, so the arrays sized n are large
					// enough.
					while (--j >= 0 && strikes[j] > strike) {
						strikes[j + 1] = strikes[j];
						slopes[j + 1] = slopes[j];
					}
					strikes[++j] = strike;
					slopes[j] = shares * underlying_dv;
					// A put (negative option type factor) is worth strike per share at price 0 and
					// loses value until the strike. Its recorded slope change at the strike then
					// cancels that, leaving a flat segment above the strike.
					if (component.getMarginableInstrumentType().getOptionTypeFactor() < 0) {
						base += shares * strike * underlying_dv;
						slope -= shares * underlying_dv;
					}
				}
			}
			// update result max and min with the profit/loss at zero underlying price
			result.maximum = Math.max(result.maximum, base);
			result.minimum = Math.min(result.minimum, base);
			// evaluate piece-by-piece (solid line in-between strikes)
			double strike = 0;
			// The profile is piecewise linear in the underlying price, with breaks at option
			// strikes. Example: long 1 put at strike 50, dv 100, cost 300. Then base = -300 +
			// 50*100 = 4700 and slope = -100. At 50 the value is -300, after which the slope is 0.
			// The line crosses zero at 0 - 4700/(-100) = 47.
			for (int i = 0; i <= cnt; i++) {
				double new_strike = i < cnt ? strikes[i] : +Double.POSITIVE_INFINITY;
				// With a zero slope the base is kept as is, because 0 * infinity on the last
				// segment would give NaN. With a nonzero slope the last segment yields +/-
				// infinity, which marks unbounded profit or loss.
				double new_base = Math.abs(slope) < MarginingUtil.EPS ? base : base + slope * (new_strike - strike);
				double new_slope = i < cnt ? slope + slopes[i] : slope;
				result.maximum = Math.max(result.maximum, new_base);
				result.minimum = Math.min(result.minimum, new_base);
				// find where the line crosses zero and see if it is inside the current segment
				if (Math.abs(slope) >= MarginingUtil.EPS) {
					double point = strike - base / slope;
					// The 0.001 tolerance accepts crossings on segment edges. The same crossing
					// seen from two adjacent segments is then dropped by addPoint.
					if (point > strike - MarginingUtil.EPS && point < new_strike + MarginingUtil.EPS)
						result.addPoint(point);
				}
				// advance to next strike
				strike = new_strike;
				base = new_base;
				slope = new_slope;

			}

			// Break-even points of multiple combinations cannot be merged, so drop them.
			if (combo_cnt > 1)
				result.pointCount = 0;
		}

		void profileNotAvailable() {
			result.maximum = Double.NaN;
			result.minimum = Double.NaN;
			result.pointCount = 0;
		}
	}

	private void addPoint(double point) {
		// lazily create reasonable initial capacity if needed
		if (points == null)
			points = new double[2];
		// check if this point is too close to an existing one
		if (pointCount > 0 && Math.abs(point - points[pointCount - 1]) < MarginingUtil.EPS)
			return;
		// grow point array if needed
		if (pointCount == points.length) {
			// Capacity starts at 2 and doubles, for example 2, 4, 8.
			double[] new_points = new double[pointCount * 2];
			System.arraycopy(points, 0, new_points, 0, pointCount);
			points = new_points;
		}
		points[pointCount++] = point;
	}
}
