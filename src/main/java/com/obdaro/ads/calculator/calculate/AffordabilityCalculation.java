package com.obdaro.ads.calculator.calculate;

/**
 * Derives the highest home price a buyer can afford from income, debts and a housing-expense
 * ratio. Each getter recomputes from the constructor inputs, so the order of calls does not matter
 * here.
 */
public class AffordabilityCalculation {

	//private variables
	private int annualIncome;
	private float monthlyIncome;
	private float downPercent;
	private int downPayment;
	private float principalAmt;
	private float propertyTaxAmt;
	private float propertyTaxPercent;
	private float interestRate;
	private int price;
	private int loanTerms;
	private int declaredignRatio;
	private int monthlyDebts;
	private int associationDues;
	private float houseInsurance;
	private float mortgageIns;
	private float houseIns;
	private float remainingAmt;
	private float affordAmount;
	private float interest;
	private float monthlyMortgagePayment;
	private float incomeTax;
	private boolean toggleState;

	public AffordabilityCalculation(int annualIncome,
			float propertyTaxPercent, float interestRate,
			float houseInsurance, int associationDues, int price,
			int downPayment, int loanTerms, int houseExpenseRatio,
			int monthlyDebts, boolean toggleState) {
		// private variables assignment
		this.propertyTaxPercent = propertyTaxPercent;
		this.interestRate = interestRate;
		this.houseInsurance = houseInsurance;
		this.associationDues = associationDues;
		this.price = price;
		this.downPayment = downPayment;
		this.loanTerms = loanTerms;
		this.toggleState = toggleState;
		this.declaredignRatio = houseExpenseRatio;
		this.monthlyDebts = monthlyDebts;
		this.annualIncome = annualIncome;
	}

	/**
	 * calculate downpayment percentage
	 * 
	 * @return downPercent
	 */
	public float getDownPercent() {
		if (price == 0) {
			this.downPercent = 0.0f;
		} else {
			// Returns a fraction, not a percent: 20000 down on 200000 gives 0.1. A zero price
			// yields 0 instead of dividing by zero.
			this.downPercent = (float) downPayment / (float) price;
		}
		return downPercent;
	}

	/**
	 * calculates principle amount
	 * 
	 * @return principle amount
	 */
	public float getPrincipalAmt() {
		// Monthly amount left for loan repayment after the other housing costs come out of the
		// budget. Mortgage insurance is annual, so it is divided by 12 here.
		principalAmt = getMonthlyMortgagePayment() - getHouseIns()
				- (getMortgageIns() / 12.0f) - getPropertyTaxAmt()
				- associationDues;
		return principalAmt;
	}

	/**
	 * calculates annual mortgage insurance amount
	 * 
	 * @return mortgage insurance
	 */
	public float getMortgageIns() {
		if (toggleState) {
			if (getDownPercent() * 100 < 20) {
				mortgageIns = (float) ((price - downPayment) * 0.007);
			} else {
				mortgageIns = 0.0f;
			}
		} else {
			mortgageIns = 0.0f;
		}

		return mortgageIns;
	}

	/**
	 * calculates monthly house insurance mount
	 * 
	 * @return house insurance amount
	 */
	public float getHouseIns() {
		houseIns = houseInsurance / 12.0f;

		return houseIns;
	}

	/**
	 * Calculates property tax amount 
	 * 
	 * @return property tax amount
	 */
	public float getPropertyTaxAmt() {
		// Example: a price of 200000 at 1.2 percent is 2400 a year, or 200 a month.
		propertyTaxAmt = (price * (propertyTaxPercent / 100.0f)) / 12.0f;

		return propertyTaxAmt;
	}

	/**
	 * calculates monthly mortgage monthlypayment amount
	 * @return monthly mortgage payment amount
	 */
	public float getMonthlyMortgagePayment() {
		// Example: monthly income 5000, debts 500, tax 1500 and a ratio of 28 give (5000 - 500 -
		// 1500) * 0.28 = 840.
		monthlyMortgagePayment = (getMonthlyIncome() - monthlyDebts
				- getIncomeTax())
				* (declaredignRatio / (float) 100.0f);

		return monthlyMortgagePayment;
	}

	/**
	 * calculates monthly income from the given annual income
	 * @return monthly income
	 */
	public float getMonthlyIncome() {
		monthlyIncome = annualIncome / 12.0f;

		return monthlyIncome;
	}

	/**
	 * calculates tax amount
	 * @return tax amount
	 */
	public float getIncomeTax() {
		// Flat 30 percent of income, per month: 60000 a year gives 1500.
		incomeTax = annualIncome * ((float) 30.0f / 100.0f) / 12.0f;

		return incomeTax;
	}

	/**
	 * calculates remaining amount for affordable Hom
	 * @return remaining amount
	 */
	public float getRemainingAmt() {
		remainingAmt = getMonthlyIncome()
				- (getMonthlyMortgagePayment() + monthlyDebts + getIncomeTax());
		return remainingAmt;
	}

	/**
	 * calculates affordable amount for the home
	 * @return affordable amount
	 */
	public float getAffordAmount() {
		if (price == 0) {
			affordAmount= 0.0f;
		} else if (interestRate == 0) {
			// A zero rate has no discount, so the payments simply add up.
			affordAmount = getPrincipalAmt() * loanTerms * 12;
		} else {
			// Annual percent to monthly fraction: 6 becomes 0.005.
			interest = interestRate / 1200.0f;

			// Present value of loanTerms * 12 payments of the principal amount, using ((1+i)^n -
			// 1) / (i(1+i)^n). At i = 0.005 and n = 360 the factor is about 166.8.
			affordAmount = getPrincipalAmt()
					* ((float) (Math.pow((interest + 1.0f), loanTerms * 12) - 1.0f) / (interest * (float) Math
							.pow((interest + 1.0f), loanTerms * 12)));
		}
		// Added on every branch, so a zero price returns just the down payment.
		affordAmount += downPayment;
		return affordAmount;
	}

}
