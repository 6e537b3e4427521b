// Stand-in for the Vault API (net.milkbowl.vault.economy.EconomyResponse): the outcome of a transaction.
package net.milkbowl.vault.economy;

public class EconomyResponse {

    public final double amount;
    public final double balance;
    public final String errorMessage;

    public EconomyResponse(final double amount, final double balance, final String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.errorMessage = errorMessage;
    }

    /**
     * Vault decides success by a response type, not by whether the message is null.
     */
    public boolean transactionSuccess() {
        return errorMessage == null;
    }
}
