// Stand-in for the HR platform's user function: name(params...) = body, called from formulas.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.util.List;

public class FunctionVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final List<String> params;
    private final String body;

    public FunctionVO(String name, List<String> params, String body) {
        this.name = name;
        this.params = params;
        this.body = body;
    }

    public String getName() {
        return name;
    }

    public List<String> getParams() {
        return params;
    }

    public String getBody() {
        return body;
    }
}
