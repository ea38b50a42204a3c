// Stand-in for the tax base module (kd.taxc.bdtaxr): one fetched cell (report item = cell key, amount). Not the real library.
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.math.BigDecimal;

public class RuleFetchCellSummaryDto {

    private String reportItem;
    private BigDecimal amount;

    public RuleFetchCellSummaryDto(String reportItem, BigDecimal amount) {
        this.reportItem = reportItem;
        this.amount = amount;
    }

    public String getReportItem() {
        return reportItem;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
