package com.obdaro.ads.calculator.calculate;

public class PaymentCalculation {
	
	//private variables
	private int loanAmt;
	private int price;
	private int downPayment;
	private float downPercent;
	private float interestRate;
	private float propertyTaxPercent;
	private float houseInsurance;
	private float principalAmt;
	private float mortgageIns;
	private float houseIns;
	private float propertyTaxAmt;
	private float totalMonthlyPayment;
	private int loanTerms;
	private int associationDues;
	private float interest;
	private boolean toggleState;
	
	public PaymentCalculation(int price, int downPayment,float interestRate,
			int loanTerms,float propertyTaxPercent, float houseInsurance,int associationDues,
			boolean toggleState){
		
		/** Private variables initialization */
		this.price = price;
		this.downPayment = downPayment;
		this.interestRate = interestRate;
		this.loanTerms = loanTerms;		
		this.associationDues = associationDues;
		this.toggleState = toggleState;
		this.propertyTaxPercent = propertyTaxPercent;
		this.houseInsurance = houseInsurance;
	}
	
	/**
	 *calculates down payment percentage 
	 *@return downPercent percentage of downpayment
	 */
	public float getDownPercent(){
		if(price == 0){
			downPercent = 0.0f;
		} else {
			downPercent = (float)downPayment / (float)price;
		}
		return downPercent;
	}
	
	/**
	 * calculates principle amount 
	 * @return principle amount
	 */
	public float getPrincipalAmt(){
		// A zero rate spreads the loan evenly over the months, since the formula would divide by (1+0)^n - 1 = 0.
		if (price == 0){
			principalAmt = 0.0f;
		}else if (interestRate == 0){
			loanAmt = price - downPayment;
			principalAmt = (float) loanAmt / (loanTerms*12);
		}else {
			loanAmt = price - downPayment;
			
			interest = interestRate/1200.0f;
			
			// Amortized payment: a loan of 180000 at 6 percent over 30 years (i = 0.005, n = 360)
			// gives about 1079.19 a month.
			principalAmt = (loanAmt*(interest)*((float)Math.pow((interest+1), (loanTerms*12)))) / (float) (Math.pow((interest+1),loanTerms*12)-1.0f);		
		}
		return principalAmt;
		
	}
	
	/**
	 * calculates annual mortgage insurance
	 * @return mortgage insurance
	 */
	public float getMortgageIns(){
		if (toggleState){
			// Reads the downPercent field, so getDownPercent must run first. Otherwise it is 0 and
			// insurance applies.
			if (downPercent*100<20){		
				mortgageIns = (float) ((price - downPayment) * 0.007);
			} else{
				mortgageIns=0.0f;
			}
		} else{
			mortgageIns = 0.0f;
		}

		return mortgageIns;
	}
	
	/**
	 * calculates monthly home insurance
	 * @return home insurance
	 */
	public float getHouseIns(){
		houseIns = houseInsurance/12.0f;
		
		return houseIns;
	}
	
	/**
	 * Calculates monthly Property Amount
	 * @return proprty tax amount
	 */
	public float getPropertyTaxAmt(){
				
		propertyTaxAmt = (price * (propertyTaxPercent/100.0f)) / 12.0f ;
		
		return propertyTaxAmt;
	}
	
	/**
	 * calculates total month payment
	 * @return total monthly payment
	 * 
	 */
	public float getTotalMonthlyPayment(){
		// Sums cached fields, so the four getters above must be called first. Mortgage insurance
		// is annual, hence the division by 12.
		totalMonthlyPayment = principalAmt + propertyTaxAmt + houseIns + mortgageIns/12 + associationDues;
		
		return totalMonthlyPayment;

	}
}
