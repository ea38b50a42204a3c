// Stand-in for the tax base module (kd.taxc.bdtaxr): which fetch detail to read (rule-fetch main id, cell key). Not the real library.
package kd.taxc.bdtaxr.common.dto.rulefetch;

public class QueryRuleFetchParam {

    private Long ruleFetchMainId;
    private String cellKey;

    public QueryRuleFetchParam(Long ruleFetchMainId, String cellKey) {
        this.ruleFetchMainId = ruleFetchMainId;
        this.cellKey = cellKey;
    }

    public Long getRuleFetchMainId() {
        return ruleFetchMainId;
    }

    public String getCellKey() {
        return cellKey;
    }
}
