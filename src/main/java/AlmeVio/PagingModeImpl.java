package AlmeVio;

/**
 * The connector's paging, as the PagingMode option: a page ends with a row whose rows@next holds
 * the token of the next page (AbstractPagedResult.NEXT_ROWS_KEY), and the script is run again with
 * that token as its rows@next input. Nothing reads the option yet.
 */
public class PagingModeImpl {
}
