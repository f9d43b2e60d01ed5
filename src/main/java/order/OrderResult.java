/*
 * An empty type; its instances carry no data.
 */
package order;

public class OrderResult {
}
