/*
 * A stock item holds its code, category and name, the contractor and shipper, purchase and selling
 * prices as BigDecimal, and two integer counts. Only the id can change after construction, through
 * setId, so an object built with id 0 can later take its stored id.
 */
package core;

import java.math.BigDecimal;

/**
 ** Good класс товара на складе.
 */

public class Good implements Entity
{
    private int id;
    private String code;
    private String category;
    private String name;
    private String contractor;
    private String shipper;
    /**
     * BigDecimal keeps the scale it was built with, so 10.50 and 10.5 are not equal under equals.
     */
    private BigDecimal purchase;
    private BigDecimal selling;
    private int quantity;
    /**
     * amount is stored exactly as passed and is not derived here from quantity or price. For
     * example, the tests pass quantity 7 with amount 84.
     */
    private int amount;

    public Good(int id, String code, String category, String name, String contractor, String shipper,
                BigDecimal purchase, BigDecimal selling, int quantity, int amount)
    {
        this.id = id;
        this.code = code;
        this.category = category;
        this.name = name;
        this.contractor = contractor;
        this.shipper = shipper;
        this.purchase = purchase;
        this.selling = selling;
        this.quantity = quantity;
        this.amount = amount;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getCode() { return code; }
    public String getCategory() { return category; }
    public String getName() { return name; }
    public String getContractor() { return contractor; }
    public String getShipper() { return shipper; }
    public BigDecimal getPurchase() { return purchase; }
    public BigDecimal getSelling() { return selling; }
    public int getQuantity() { return quantity; }
    public int getAmount() { return amount; }

    @Override
    public String toString()
    {
        return String.format("Good [id=%s, code=%s, category=%s, name=%s, contractor=%s, shipper=%s, purchase=%s, selling=%s, quantity=%s, amount=%s]",
                id, code, category, name, contractor, shipper, purchase, selling, quantity, amount);
    }
}
