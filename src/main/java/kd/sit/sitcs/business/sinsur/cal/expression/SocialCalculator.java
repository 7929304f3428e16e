/*
 * Evaluates a base-adjustment rule such as "101+102*103", where each operand is an item id looked
 * up in the supplied id-to-amount map. interpret splits the rule into amounts and operators and
 * stores them in the instance lists. conversion then folds them strictly left to right, with no
 * operator precedence. Because the lists are never cleared, each instance is meant for one rule:
 * call interpret once, check that it returned true, then call conversion.
 */
package kd.sit.sitcs.business.sinsur.cal.expression;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.common.util.guava.ImmutableSetUtil;

/**
 * 基数调整规则表达式解释和计算
 *
 */
public class SocialCalculator {
    /**
     * 算数列表
     */
    private List<BigDecimal> amountList = new ArrayList<>(10);
    /**
     * 运算符列表
     */
    private List<Character> opList = new ArrayList<>(10);
    /**
     * 支持参与运算的运算符 ：加,减,乘,除
     */
    private final Set<Character> opSet = ImmutableSetUtil.of('+', '-', '*', '/');

    /**
     * Key is an item id parsed from the rule text, value is that item's amount; a missing key
     * makes interpret return false.
     */
    private Map<Long, BigDecimal> itemIdValueMap;

    public SocialCalculator(Map<Long, BigDecimal> itemIdValueMap) {
        this.itemIdValueMap = itemIdValueMap;
    }


    /**
     * 解析数据构建算数列表和符号列表
     *
     * @param ruleString 解析的规则字符串
     */
    public boolean interpret(String ruleString) {
        //规则中去掉空格
        ruleString = ruleString.replaceAll(" ", "");
        // Every character that is not one of the four operators is collected into the current
        // token, so each token must parse as a long; an empty token, from a leading or doubled
        // operator, throws NumberFormatException.
        char[] chars = ruleString.toCharArray();

        //数字临时变量，因为数据也可能为多位数，所以需要先缓存
        StringBuilder itemCode = new StringBuilder();
        for (char c : chars) {
            //判断运算符
            if (opSet.contains(c)) {
                opList.add(c);
                // The operator is recorded before its left operand is resolved, so after a false
                // return the lists are left partly filled.
                BigDecimal itemValue = itemIdValueMap.get(Long.parseLong(itemCode.toString()));
                if(itemValue==null){
                    return false;
                }
                amountList.add(itemValue);
                itemCode.setLength(0);
            } else {
                itemCode.append(c);
            }
        }
        // The token after the last operator is never followed by an operator, so it is resolved
        // here; with no operators at all this is the whole rule.
        BigDecimal itemValue = itemIdValueMap.get(Long.parseLong(itemCode.toString()));
        if(itemValue==null){
            return false;
        }
        amountList.add(itemValue);
        return true;
    }

    /**
     * 对算数运算列表和运算符列表进行计算，返回结果
     *
     * @return 最终结果
     */
    public BigDecimal conversion() {
        if(amountList == null || amountList.size() == 0){
            return BigDecimal.ZERO;
        }
        if (opList == null || opList.size() == 0) {
            // A single operand needs no arithmetic. For example, "101" becomes amountList [value
            // of 101] and no operators.
            return amountList.get(0);
        }
        Iterator<BigDecimal> iterator = amountList.iterator();
        BigDecimal firstValue = iterator.next();

        // interpret adds one amount per operator plus a final one, so amounts always outnumber
        // operators by one. Example with 1→10, 2→20, 3→0.5 and "1+2*3": amounts [10,20,0.5],
        // operators [+,*], giving (10+20)*0.5 = 15 and not 20.
        for (Character op : opList) {
            // Zero is used only if the lists were filled unevenly; interpret's output never takes
            // this path.
            BigDecimal secondValue = iterator.hasNext() ? iterator.next() : BigDecimal.ZERO;
            firstValue = calculate(firstValue, secondValue, op);
        }
        return firstValue;
    }

    private BigDecimal calculate(BigDecimal firstValue, BigDecimal secondValue, char currentOp) {
        BigDecimal result = BigDecimal.ONE;
        switch (currentOp) {
            case '*':
                result = ArithmeticHelper.mul(firstValue, secondValue);
                break;
            case '/':
                result = ArithmeticHelper.div(firstValue, secondValue);
                break;
            case '+':
                result = ArithmeticHelper.add(firstValue, secondValue);
                break;
            case '-':
                result = ArithmeticHelper.sub(firstValue, secondValue);
                break;
            default:
                break;
        }
        return result;
    }
}
