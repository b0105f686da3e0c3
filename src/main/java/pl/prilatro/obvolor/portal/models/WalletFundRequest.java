package pl.prilatro.obvolor.portal.models;

/**
 * Request body of ApiConnector.fundWallet, /payment/wallet/fund.
 */
public class WalletFundRequest {

    private final int amount;

    public WalletFundRequest(int amount) {
        this.amount = amount;
    }
}
