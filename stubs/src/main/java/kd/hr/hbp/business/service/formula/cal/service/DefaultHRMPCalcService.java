// Stand-in for the HR platform's formula engine, on Apache Commons JEXL 3.
/*
 * Formula language (FormulaVO expression, FunctionVO body): a JEXL expression. ${code} reads the value
 * of unique code `code` (any characters but '}'); a code that is a JEXL identifier may also be written
 * bare. Numbers are BigDecimal: + - * % exact, / to 34 digits; comparisons, && || ! and c ? a : b as in
 * JEXL. Built-ins: max(a,b), min(a,b), round(x,n) (half up), grade(key,x,col) = column col of the first
 * row of data grade key (its CalAllParamVO key such as "1001DG", or its number) whose range holds x.
 * A FunctionVO is called as name(args). Formulas run in dependency order: a formula reading the result
 * code of another formula, or an accumulator (a CalItemVO with add-sum members: prior total + sum of
 * member value * factor, absent members count 0; that sum and the total rounded to the item's scale by
 * its rounding mode when it has one), runs after it; a formula reading its own result code reads the
 * input value.
 * A missing or null input, a bad expression or a circular reference fails that person's formula only.
 */
package kd.hr.hbp.business.service.formula.cal.service;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlInfo;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.cal.template.FormulaParse.Compiled;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalRecordVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;
import kd.hr.hbp.business.service.formula.cal.vo.DataGradeVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;

/**
 * createClassImpl turns each ${code} into a numbered variable __0, __1 and so on, shared by
 * functions and formulas, and compiles them with JEXL. It gives each formula the codes it reads
 * plus those of the functions it calls, and keeps compile or function errors on the formula
 * instead of throwing. calc orders formulas and accumulators once, then evaluates each paramId
 * over a fresh value map in that order. A failing node drops its code, so formulas reading it no
 * longer find it and accumulators listing it fail outright. The record joins every message and
 * keeps the first exception.
 */
public class DefaultHRMPCalcService {
    private static final DefaultHRMPCalcService INSTANCE = new DefaultHRMPCalcService();
    private static final Pattern CODE = Pattern.compile("\\$\\{([^}]+)}");
    private static final Pattern SAFE = Pattern.compile("\\b__\\d+\\b");

    private final JexlEngine jexl = new JexlBuilder().arithmetic(new Arith(true)).strict(true).silent(false).cache(512)
            .permissions(JexlPermissions.RESTRICTED.compose(DefaultHRMPCalcService.class.getPackage().getName() + ".*"))
            .create();
    /** Compiled classes by name; each calc uses the instance it is given, so clearing a name never disturbs a running calc. */
    private final Map<String, FormulaParse> classes = new ConcurrentHashMap<>();

    public static DefaultHRMPCalcService getInstance() {
        return INSTANCE;
    }

    /** Compiles the formulas and functions under className; a formula that does not compile keeps its error. */
    public FormulaParse createClassImpl(String className, List<FormulaVO> formulas, List<FunctionVO> functions) {
        BiMap<String, String> codes = HashBiMap.create();
        Map<String, JexlScript> fns = new HashMap<>();
        Map<String, Set<String>> fnRefs = new HashMap<>();
        Map<String, String> fnErrors = new HashMap<>();
        for (FunctionVO f : functions == null ? Collections.<FunctionVO>emptyList() : functions) {
            if (f == null || fns.containsKey(f.getName()) || fnErrors.containsKey(f.getName())) {
                continue;
            }
            try {
                List<String> params = f.getParams() == null ? Collections.<String>emptyList() : f.getParams();
                JexlScript s = jexl.createScript(new JexlInfo(f.getName(), 1, 1), rewrite(f.getBody(), codes),
                        params.toArray(new String[0]));
                fns.put(f.getName(), s);
                fnRefs.put(f.getName(), refs(s, codes));
            } catch (RuntimeException e) {
                fnErrors.put(f.getName(), message(e, codes));
            }
        }
        List<Compiled> compiled = new ArrayList<>();
        for (FormulaVO vo : formulas == null ? Collections.<FormulaVO>emptyList() : formulas) {
            if (vo == null) {
                continue;
            }
            try {
                String text = rewrite(vo.getExpression(), codes);
                JexlScript s = jexl.createScript(new JexlInfo(vo.getName(), 1, 1), text);
                Set<String> refs = refs(s, codes);
                String error = null;
                for (String fn : fnRefs.keySet()) {
                    if (calls(text, fn)) {
                        refs.addAll(fnRefs.get(fn));
                    }
                }
                for (Map.Entry<String, String> fe : fnErrors.entrySet()) {
                    if (calls(text, fe.getKey())) {
                        error = "function " + fe.getKey() + ": " + fe.getValue();
                    }
                }
                compiled.add(new Compiled(vo, error == null ? s : null, error, refs));
            } catch (RuntimeException e) {
                compiled.add(new Compiled(vo, null, message(e, codes), Collections.<String>emptySet()));
            }
        }
        FormulaParse parse = new FormulaParse(compiled, fns, codes);
        classes.put(className, parse);
        return parse;
    }

    /** Evaluates every formula for each paramId; calcContext is not used. */
    public Map<String, CalResultDetailVO> calc(FormulaParse parse, Object calcContext, CalAllParamVO paramVO, List<String> paramIds) {
        List<Object> order = new ArrayList<>();
        Set<Object> cyclic = new HashSet<>();
        plan(parse, paramVO.getUniqueCodeCalItemMap(), order, cyclic);
        Map<String, CalResultDetailVO> result = new LinkedHashMap<>();
        for (String paramId : paramIds) {
            result.put(paramId, calcOne(parse, paramVO, paramId, order, cyclic));
        }
        return result;
    }

    public void clear(String className) {
        classes.remove(className);
    }

    /** Orders formulas and accumulators so each runs after the producers of the codes it reads; the rest are cyclic. */
    private static void plan(FormulaParse parse, Map<String, CalItemVO> items, List<Object> order, Set<Object> cyclic) {
        List<Object> pending = new ArrayList<>(parse.formulas);
        if (items != null) {
            for (CalItemVO item : items.values()) {
                if (item != null && item.getAddSumMembers() != null) {
                    pending.add(item);
                }
            }
        }
        Map<String, Integer> open = new HashMap<>();
        for (Object n : pending) {
            open.merge(codeOf(n), 1, Integer::sum);
        }
        boolean moved = true;
        while (moved) {
            moved = false;
            for (Iterator<Object> it = pending.iterator(); it.hasNext(); ) {
                Object n = it.next();
                String code = codeOf(n);
                boolean ready = true;
                for (String dep : n instanceof Compiled ? ((Compiled) n).refs : ((CalItemVO) n).getAddSumMembers().keySet()) {
                    ready &= dep.equals(code) || open.getOrDefault(dep, 0) == 0;
                }
                if (ready) {
                    order.add(n);
                    it.remove();
                    open.merge(code, -1, Integer::sum);
                    moved = true;
                }
            }
        }
        order.addAll(pending);
        cyclic.addAll(pending);
    }

    private CalResultDetailVO calcOne(FormulaParse parse, CalAllParamVO p, String paramId, List<Object> order, Set<Object> cyclic) {
        Map<String, Object> vals = new HashMap<>();
        Map<String, Object> input = p.getParamIdToParamMap() == null ? null : p.getParamIdToParamMap().get(paramId);
        if (input != null) {
            for (Map.Entry<String, Object> e : input.entrySet()) {
                vals.put(e.getKey(), num(e.getValue()));
            }
        }
        Map<String, AddSumVO> prior = p.getParamIdAddSumMap() == null ? null : p.getParamIdAddSumMap().get(paramId);
        Scope scope = new Scope(parse, vals, new Functions(p.getDataGradeVOMap()));
        Map<String, CalResultVO> sums = new LinkedHashMap<>();
        Map<String, AddSumVO> addSums = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        Set<String> failed = new HashSet<>();
        Exception first = null;
        for (Object n : order) {
            String code = codeOf(n);
            try {
                if (n instanceof CalItemVO) {
                    CalItemVO item = (CalItemVO) n;
                    BigDecimal current = BigDecimal.ZERO;
                    for (Map.Entry<String, BigDecimal> m : item.getAddSumMembers().entrySet()) {
                        Object v = vals.get(m.getKey());
                        if (failed.contains(m.getKey())) {
                            throw new IllegalStateException("member " + m.getKey() + " failed");
                        }
                        if (v != null) {
                            current = current.add(dec(v).multiply(m.getValue() == null ? BigDecimal.ONE : m.getValue()));
                        }
                    }
                    current = round(item, current);
                    AddSumVO before = prior == null ? null : prior.get(code);
                    BigDecimal total = before == null || before.getTotalValue() == null ? current : round(item, before.getTotalValue().add(current));
                    vals.put(code, total);
                    addSums.put(code, new AddSumVO(current, total));
                    continue;
                }
                Compiled f = (Compiled) n;
                if (f.error != null) {
                    throw new IllegalArgumentException(f.error);
                }
                if (cyclic.contains(f)) {
                    throw new IllegalStateException("circular reference through " + code);
                }
                Object v = num(f.script.execute(scope));
                if (v == null) {
                    throw new IllegalStateException("no value");
                }
                vals.put(code, v);
                sums.put(code, new CalResultVO(v));
            } catch (Exception e) {
                vals.remove(code);
                failed.add(code);
                errors.add((n instanceof Compiled ? ((Compiled) n).vo.getName() : "accumulator " + code) + ": " + message(e, parse.codes));
                first = first == null ? e : first;
            }
        }
        return new CalResultDetailVO(new CalRecordVO(errors.isEmpty(), errors.isEmpty() ? null : String.join("; ", errors), first), sums, addSums);
    }

    private static String codeOf(Object node) {
        return node instanceof Compiled ? ((Compiled) node).vo.getResultUniqueCode() : ((CalItemVO) node).getUniqueCode();
    }

    /** Replaces each ${code} by its safe variable name. */
    private static String rewrite(String text, BiMap<String, String> codes) {
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("empty expression");
        }
        Matcher m = CODE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String code = m.group(1).trim();
            String safe = codes.inverse().get(code);
            if (safe == null) {
                safe = "__" + codes.size();
                codes.put(safe, code);
            }
            m.appendReplacement(sb, safe);
        }
        return m.appendTail(sb).toString();
    }

    private static Set<String> refs(JexlScript script, Map<String, String> codes) {
        Set<String> refs = new HashSet<>();
        for (List<String> v : script.getVariables()) {
            String name = String.join(".", v);
            refs.add(codes.containsKey(name) ? codes.get(name) : name);
        }
        return refs;
    }

    private static boolean calls(String text, String function) {
        return Pattern.compile("(?<![\\w$.])" + Pattern.quote(function) + "\\s*\\(").matcher(text).find();
    }

    /** The exception's message (with its cause's), safe variable names turned back into unique codes. */
    private static String message(Throwable e, Map<String, String> codes) {
        String msg = String.valueOf(e.getMessage());
        Throwable cause = e.getCause();
        if (cause != null && cause.getMessage() != null && !msg.contains(cause.getMessage())) {
            msg = msg + ": " + cause.getMessage();
        }
        Matcher m = SAFE.matcher(msg);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String code = codes.get(m.group());
            m.appendReplacement(sb, Matcher.quoteReplacement(code == null ? m.group() : code));
        }
        return m.appendTail(sb).toString();
    }

    static Object num(Object v) {
        return v instanceof Number && !(v instanceof BigDecimal) ? new BigDecimal(v.toString()) : v;
    }

    private static BigDecimal round(CalItemVO item, BigDecimal v) {
        return item.getScale() == null ? v : v.setScale(item.getScale(), item.getRoundingMode());
    }

    static BigDecimal dec(Object v) {
        if (v == null) {
            throw new IllegalArgumentException("null operand");
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    /** Person values by unique code, the user functions, and the built-ins as the default namespace. */
    private static final class Scope implements JexlContext, JexlContext.NamespaceResolver {
        private final FormulaParse parse;
        private final Map<String, Object> vals;
        private final Functions functions;

        Scope(FormulaParse parse, Map<String, Object> vals, Functions functions) {
            this.parse = parse;
            this.vals = vals;
            this.functions = functions;
        }

        @Override
        public Object get(String name) {
            String code = parse.code(name);
            return vals.containsKey(code) ? vals.get(code) : parse.functions.get(name);
        }

        @Override
        public void set(String name, Object value) {
            vals.put(parse.code(name), num(value));
        }

        @Override
        public boolean has(String name) {
            return vals.containsKey(parse.code(name)) || parse.functions.containsKey(name);
        }

        @Override
        public Object resolveNamespace(String name) {
            return name == null ? functions : null;
        }
    }

    /** Built-in functions. */
    public static final class Functions {
        private final Map<String, DataGradeVO> grades;

        Functions(Map<String, DataGradeVO> grades) {
            this.grades = grades == null ? Collections.<String, DataGradeVO>emptyMap() : grades;
        }

        public BigDecimal max(Object a, Object b) {
            return dec(a).max(dec(b));
        }

        public BigDecimal min(Object a, Object b) {
            return dec(a).min(dec(b));
        }

        public BigDecimal round(Object x, Object scale) {
            return dec(x).setScale(dec(scale).intValue(), RoundingMode.HALF_UP);
        }

        public Object grade(Object key, Object x, Object column) {
            DataGradeVO grade = grades.get(String.valueOf(key));
            for (Iterator<DataGradeVO> it = grades.values().iterator(); grade == null && it.hasNext(); ) {
                DataGradeVO g = it.next();
                grade = g != null && String.valueOf(key).equals(g.getNumber()) ? g : null;
            }
            if (grade == null) {
                throw new IllegalArgumentException("unknown data grade " + key);
            }
            return grade.lookup(dec(x), String.valueOf(column));
        }
    }

    /** BigDecimal arithmetic for numbers, so 0.1 + 0.2 is 0.3. */
    public static final class Arith extends JexlArithmetic {
        public Arith(boolean strict) {
            super(strict, MathContext.DECIMAL128, -1);
        }

        @Override
        protected JexlArithmetic createWithOptions(boolean strict, MathContext context, int scale) {
            return new Arith(strict);
        }

        private static boolean both(Object l, Object r) {
            return l instanceof Number && r instanceof Number;
        }

        @Override
        public Object add(Object l, Object r) {
            return both(l, r) ? dec(l).add(dec(r)) : super.add(l, r);
        }

        @Override
        public Object subtract(Object l, Object r) {
            return both(l, r) ? dec(l).subtract(dec(r)) : super.subtract(l, r);
        }

        @Override
        public Object multiply(Object l, Object r) {
            return both(l, r) ? dec(l).multiply(dec(r)) : super.multiply(l, r);
        }

        @Override
        public Object divide(Object l, Object r) {
            return both(l, r) ? dec(l).divide(dec(r), MathContext.DECIMAL128) : super.divide(l, r);
        }

        @Override
        public Object mod(Object l, Object r) {
            return both(l, r) ? dec(l).remainder(dec(r)) : super.mod(l, r);
        }
    }
}
