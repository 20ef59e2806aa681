package com.evvador.datas;

/**
 * Criteria for reading closed tickets (TicketHelper.getAll). Null, 0 or -1 values mean "any".
 */
public class GetTicketsFilter {
    /**
     * Service dates, "yyyy-MM-dd", both included.
     */
    public final String fromDate;
    public final String toDate;
    public final long idSaleMethod;
    /**
     * SQL condition on LEVEL, such as " = 3".
     */
    public final String levelCondition;
    /**
     * 1 oldest first, otherwise newest first.
     */
    public final int order;
    public final boolean withDetails;
    public final long idClient;
    public final long idOperator;
    public final long idService;
    /**
     * Part of a ticket reference to look for.
     */
    public final String reference;
    /**
     * {offset, count}; a count of 0 reads every ticket.
     */
    public final int[] limit;
    /**
     * 0 every document, otherwise the document type to keep.
     */
    public final int typeDocument;

    public GetTicketsFilter(String fromDate, String toDate, long idSaleMethod, String levelCondition, int order, boolean withDetails,
                            long idClient, long idOperator, long idService, String reference, int[] limit, int typeDocument) {
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.idSaleMethod = idSaleMethod;
        this.levelCondition = levelCondition;
        this.order = order;
        this.withDetails = withDetails;
        this.idClient = idClient;
        this.idOperator = idOperator;
        this.idService = idService;
        this.reference = reference;
        this.limit = limit;
        this.typeDocument = typeDocument;
    }
}
