// STAND-IN: a small working stand-in for an XRP Ledger node, for alneza's tests and example.
// It answers the JSON-RPC methods that alneza's Ledger.kt calls (account_info, fee,
// ledger_current, feature, submit, tx, account_tx) over plain HTTP on 127.0.0.1, keeps its
// ledger in memory, and applies AccountSet, Payment and Batch for real: signatures checked,
// sequences, fees, balances and reserves enforced. Each accepted submit closes a ledger.
// The binary transaction format is handled by ripple-binary-codec, signatures by ripple-keypairs.
//
// Usage: node server.js <port> <genesis Ed25519 seed>
'use strict'

const http = require('http')
const crypto = require('crypto')
const codec = require('ripple-binary-codec')
const keypairs = require('ripple-keypairs')

const BASE_FEE = 10n
const RESERVE = 1000000n // drops an account must keep, and the least a Payment may create one with
const GENESIS_DROPS = 100000000000000000n
const TF_ALL_OR_NOTHING = 0x00010000
const TF_INNER_BATCH_TXN = 0x40000000

let accounts = new Map() // address -> { balance, sequence, messageKey, history: [hash] }
const txs = new Map() // hash -> { tx, ledger }
let current = 2 // the open ledger; every ledger below it is closed and validated

function sha512Half (hex) {
  return crypto.createHash('sha512').update(Buffer.from(hex, 'hex')).digest('hex').slice(0, 64).toUpperCase()
}
const txHash = (blobHex) => sha512Half('54584E00' + blobHex)

class Failure extends Error {}
const fail = (code) => { throw new Failure(code) }

function drops (value, code) {
  if (typeof value !== 'string' || !/^\d+$/.test(value)) fail(code)
  return BigInt(value)
}

// Applies one Payment to a working copy of the accounts; throws a Failure and leaves `state`
// to be thrown away when it cannot go through.
function applyPayment (state, tx) {
  const amount = drops(tx.Amount, 'temBAD_AMOUNT')
  if (amount <= 0n) fail('temBAD_AMOUNT')
  if (tx.Destination === tx.Account) fail('temREDUNDANT')
  const from = state.get(tx.Account)
  if (from.balance - amount < RESERVE) fail('tecUNFUNDED_PAYMENT')
  let to = state.get(tx.Destination)
  if (!to) {
    if (amount < RESERVE) fail('tecNO_DST_INSUF_XRP')
    to = { balance: 0n, sequence: current, messageKey: null, history: [] }
    state.set(tx.Destination, to)
  }
  from.balance -= amount
  to.balance += amount
}

function copyOf (map) {
  const out = new Map()
  for (const [k, v] of map) out.set(k, { ...v, history: v.history.slice() })
  return out
}

function record (state, hash, tx, ledger, ...parties) {
  txs.set(hash, { tx, ledger })
  for (const p of new Set(parties)) if (state.has(p)) state.get(p).history.push(hash)
}

function submit (blob) {
  let tx
  try { tx = codec.decode(blob) } catch (e) { return { error: 'invalidTransaction', error_message: 'cannot decode tx_blob' } }
  const hash = txHash(blob)
  const reply = (code) => ({ engine_result: code, tx_blob: blob, tx_json: { ...tx, hash } })
  try {
    if (!tx.SigningPubKey || !tx.TxnSignature) fail('temBAD_SIGNATURE')
    let good = false
    try { good = keypairs.verify(codec.encodeForSigning(tx), tx.TxnSignature, tx.SigningPubKey) } catch (e) {}
    if (!good) fail('temBAD_SIGNATURE')
    if (keypairs.deriveAddress(tx.SigningPubKey) !== tx.Account) fail('tefBAD_AUTH')
    const account = accounts.get(tx.Account)
    if (!account) return { error: 'srcActNotFound', error_message: 'Source account not found.' }
    if (tx.Sequence < account.sequence) fail('tefPAST_SEQ')
    if (tx.Sequence > account.sequence) fail('terPRE_SEQ')
    if (tx.LastLedgerSequence !== undefined && tx.LastLedgerSequence < current) fail('tefMAX_LEDGER')
    const fee = drops(tx.Fee, 'temBAD_FEE')
    const inner = tx.TransactionType === 'Batch' ? (tx.RawTransactions || []).map((r) => r.RawTransaction) : []
    if (fee < BASE_FEE * BigInt(tx.TransactionType === 'Batch' ? 2 + inner.length : 1)) fail('telINSUF_FEE_P')
    if (account.balance < fee) fail('tecINSUFF_FEE')

    const state = copyOf(accounts)
    const me = state.get(tx.Account)
    const ledger = current
    me.balance -= fee
    switch (tx.TransactionType) {
      case 'AccountSet':
        if (tx.MessageKey !== undefined) me.messageKey = tx.MessageKey || null
        break
      case 'Payment':
        applyPayment(state, tx)
        break
      case 'Batch': {
        if (!(tx.Flags & TF_ALL_OR_NOTHING)) fail('temINVALID_FLAG')
        if (inner.length < 2 || inner.length > 8) fail('temARRAY_SIZE')
        inner.forEach((t, i) => {
          if (t.TransactionType !== 'Payment' || t.Account !== tx.Account) fail('temINVALID_INNER_BATCH')
          if (!(t.Flags & TF_INNER_BATCH_TXN) || t.Fee !== '0' || t.TxnSignature) fail('temINVALID_INNER_BATCH')
          if (t.Sequence !== tx.Sequence + 1 + i) fail('temSEQ_AND_TICKET')
          applyPayment(state, t)
        })
        me.sequence += inner.length
        break
      }
      default:
        fail('temUNKNOWN')
    }
    me.sequence += 1
    record(state, hash, tx, ledger, tx.Account, tx.Destination)
    for (const t of inner) record(state, txHash(codec.encode(t)), t, ledger, t.Account, t.Destination)
    accounts = state
    current += 1 // close the ledger
    return reply('tesSUCCESS')
  } catch (e) {
    if (e instanceof Failure) return reply(e.message)
    throw e
  }
}

function accountTx (p) {
  const account = accounts.get(p.account)
  if (!account) return { error: 'actNotFound', error_message: 'Account not found.' }
  const min = p.ledger_index_min === undefined || p.ledger_index_min < 0 ? 0 : p.ledger_index_min
  const max = p.ledger_index_max === undefined || p.ledger_index_max < 0 ? Infinity : p.ledger_index_max
  const limit = Math.min(Math.max(p.limit || 200, 1), 400)
  const forward = p.forward === true
  const order = account.history.map((h, i) => i).filter((i) => {
    const l = txs.get(account.history[i]).ledger
    return l >= min && l <= max
  })
  if (!forward) order.reverse()
  let start = 0
  if (p.marker !== undefined) {
    start = order.indexOf(p.marker.seq)
    if (start < 0) return { error: 'invalidParams', error_message: 'Invalid marker.' }
  }
  const page = order.slice(start, start + limit)
  const result = {
    account: p.account,
    ledger_index_min: min,
    ledger_index_max: current - 1,
    limit,
    transactions: page.map((i) => {
      const hash = account.history[i]
      const { tx, ledger } = txs.get(hash)
      return { tx_json: { ...tx, hash }, hash, ledger_index: ledger, validated: true }
    }),
  }
  if (start + limit < order.length) result.marker = { ledger: txs.get(account.history[order[start + limit]]).ledger, seq: order[start + limit] }
  return result
}

const methods = {
  account_info (p) {
    const a = accounts.get(p.account)
    if (!a) return { error: 'actNotFound', error_message: 'Account not found.' }
    const data = { Account: p.account, Balance: a.balance.toString(), Sequence: a.sequence, Flags: 0, OwnerCount: 0 }
    if (a.messageKey) data.MessageKey = a.messageKey
    return p.ledger_index === 'current'
      ? { account_data: data, ledger_current_index: current, validated: false }
      : { account_data: data, ledger_index: current - 1, validated: true }
  },
  fee: () => ({ drops: { base_fee: BASE_FEE.toString(), minimum_fee: BASE_FEE.toString() }, ledger_current_index: current }),
  ledger_current: () => ({ ledger_current_index: current }),
  feature () {
    const id = sha512Half(Buffer.from('BatchV1_1').toString('hex'))
    return { features: { [id]: { name: 'BatchV1_1', enabled: true, supported: true } } }
  },
  submit: (p) => typeof p.tx_blob === 'string' ? submit(p.tx_blob.toUpperCase()) : { error: 'invalidParams', error_message: 'Missing field \'tx_blob\'.' },
  tx (p) {
    const t = txs.get(String(p.transaction || '').toUpperCase())
    if (!t) return { error: 'txnNotFound', error_message: 'Transaction not found.' }
    return { ...t.tx, hash: String(p.transaction).toUpperCase(), ledger_index: t.ledger, validated: true }
  },
  account_tx: accountTx,
}

function answer (body) {
  let request
  try { request = JSON.parse(body) } catch (e) { return { result: { status: 'error', error: 'invalidJson', error_message: 'Unable to parse request.' } } }
  const method = methods[request.method]
  if (!method) return { result: { status: 'error', error: 'unknownCmd', error_message: 'Unknown method.' } }
  const result = method((request.params && request.params[0]) || {})
  result.status = result.error ? 'error' : 'success'
  return { result }
}

const [port, seed] = process.argv.slice(2)
if (!port || !seed) {
  console.error('usage: node server.js <port> <genesis Ed25519 seed>')
  process.exit(2)
}
const genesis = keypairs.deriveAddress(keypairs.deriveKeypair(seed, { algorithm: 'ed25519' }).publicKey)
accounts.set(genesis, { balance: GENESIS_DROPS, sequence: 1, messageKey: null, history: [] })

http.createServer((req, res) => {
  let body = ''
  req.on('data', (d) => { body += d })
  req.on('end', () => {
    let out
    try { out = answer(body) } catch (e) { out = { result: { status: 'error', error: 'internal', error_message: String(e) } } }
    res.writeHead(200, { 'Content-Type': 'application/json' })
    res.end(JSON.stringify(out))
  })
}).listen(Number(port), '127.0.0.1', () => console.log(`xrpl-node stand-in on http://127.0.0.1:${port}/ genesis ${genesis}`))
