package kd.taxc.itp.business.rule;

import java.util.List;

import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;

/**
 * The rule engine of the drafts: sums the access rules the org may use into report-item amounts.
 */
public class ItpDraftCalculateServiceImpl {

    public List<RuleFetchMainDto> calculateRuleAccess(RuleEngineParamDto dto) {
        throw new UnsupportedOperationException("issue 5: rule-engine sums of the access rules per report item");
    }
}
