// Stand-in for the HR platform's compiled formula class: the formulas and functions of one createClassImpl call as JEXL scripts.
package kd.hr.hbp.business.service.formula.cal.template;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.jexl3.JexlScript;

import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;

public class FormulaParse {
    /** One formula: its script, or the compile error, and the unique codes it reads (through its functions too). */
    public static final class Compiled {
        public final FormulaVO vo;
        public final JexlScript script;
        public final String error;
        public final Set<String> refs;

        public Compiled(FormulaVO vo, JexlScript script, String error, Set<String> refs) {
            this.vo = vo;
            this.script = script;
            this.error = error;
            this.refs = refs;
        }
    }

    public final List<Compiled> formulas;
    /** Function name -> script taking the function's parameters. */
    public final Map<String, JexlScript> functions;
    /** Safe variable name -> unique code. */
    public final Map<String, String> codes;

    public FormulaParse(List<Compiled> formulas, Map<String, JexlScript> functions, Map<String, String> codes) {
        this.formulas = formulas;
        this.functions = functions;
        this.codes = codes;
    }

    /** The unique code a script variable stands for. */
    public String code(String variable) {
        String code = codes.get(variable);
        return code == null ? variable : code;
    }
}
