/*
 * Mutable report row: a name, time totals, a money amount and two averages, each with a plain
 * getter and setter. Numbers start at zero and the name at null. Nothing here is computed, so
 * averageTime and averagePricePerHour hold whatever the caller stored.
 */
package eu.galrezo.primaerp.time.android.beans;

public class ReportWrapper {
	
	private String name;
	private long time;
	private long billableTime;
	private long effectiveTime;
	private double money;
	private long averageTime;
	private double averagePricePerHour;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getBillableTime() {
		return billableTime;
	}

	public void setBillableTime(long billableTime) {
		this.billableTime = billableTime;
	}

	public long getEffectiveTime() {
		return effectiveTime;
	}

	public void setEffectiveTime(long effectiveTime) {
		this.effectiveTime = effectiveTime;
	}

	public double getMoney() {
		return money;
	}

	public void setMoney(double money) {
		this.money = money;
	}

	public double getAveragePricePerHour() {
		return averagePricePerHour;
	}

	public void setAveragePricePerHour(double averagePricePerHour) {
		this.averagePricePerHour = averagePricePerHour;
	}

	public long getAverageTime() {
		return averageTime;
	}

	public void setAverageTime(long averageTime) {
		this.averageTime = averageTime;
	}

}
