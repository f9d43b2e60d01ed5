package pay;

/** What a pay screen sells. */
public interface PayType {
}
